/*
 * Stand-in for the Kingdee Cosmic platform: how and where a form opens.
 */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.Modal;
    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
