/*
 * Stand-in for the Kingdee Cosmic platform: an operation run on a form.
 */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
