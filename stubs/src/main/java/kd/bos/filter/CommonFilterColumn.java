/*
 * Stand-in for the Kingdee Cosmic platform: a common (always shown) filter column with its options.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private String type;
    private LocaleString caption;
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean mustInput;
    private boolean multi;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
