/*
 * The start: a short program that plays the Kingdee Cosmic platform's part (the platform itself is the stand-in
 * in stubs/). It sets the request context, seeds a cloud, an app and a form design whose texts contain a term,
 * grants the user the term list's permission items, then acts as the user: opens the menu form, adds the term
 * with a new name, finds its texts, fills and replaces them, and prints the terms and the form's texts.
 */
package kd.bos.example;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.common.constant.MetaDataConst;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

public class TermExample {

    public static void main(String[] args) {
        RequestContext context = new RequestContext();
        context.setUserId("100000");
        context.setUserName("administrator");
        context.setAccountId("cosmic");
        context.setLang(Lang.zh_CN);
        RequestContext.set(context);
        cloud("hr_cloud", "hr", "人力云");
        app("hr_app", "hrbase", "人力基础", "hr_cloud");
        design("T_META_FORMDESIGN", "form_employee", "hr_employee", "hr_app", null, new String[][]{
                {"customer", "FieldAp", "客户名称", "Customer name"}, {"save", "ButtonAp", "保存", "Save"}});
        grant(MetaDataConst.PERMITEM_EDIT, MetaDataConst.PERMITEM_DELETE, MetaDataConst.PERMITEM_CHECK_LOG);

        FormShowParameter menu = new FormShowParameter();
        menu.setFormId("cts_termword_temp");
        FormView list = FormView.open(menu).lastShownForm();
        list.clickItem(MetaDataConst.BTN_NEW);
        FormView termForm = list.lastShownForm();
        termForm.getModel().setValue("termword", "客户");
        termForm.getModel().setValue("termwordcust", "顾客");
        termForm.getModel().setValue("cloudid", "hr_cloud");
        termForm.getModel().setValue("appid", "hr_app");
        termForm.click(MetaDataConst.BTN_OK);

        BillList terms = list.getControl(MetaDataConst.BILLLISTAP);
        Object termId = terms.getData().get(0).getPkValue();
        terms.select(termId);
        list.clickItem(MetaDataConst.BTN_MATCHING);
        terms.select(termId);
        list.clickItem(MetaDataConst.BTN_FILL);
        list.answerConfirm(MessageBoxResult.Yes);
        BillList texts = list.getControl(MetaDataConst.BILLLISTAP1);
        texts.select(texts.getData().stream().map(DynamicObject::getPkValue).toArray());
        list.clickItem(MetaDataConst.BTN_REPLACE);

        for (DynamicObject term : QueryServiceHelper.query(MetaDataConst.TERM_WORD_ENTITY, "termword,termwordcust,wordstatus", null)) {
            System.out.println("term: " + term.getString("termword") + " -> " + term.getString("termwordcust") + ", status " + term.getString("wordstatus"));
        }
        DB.query(DBRoute.meta, "SELECT FKEY, FTEXT FROM T_META_APPLIEDRES WHERE FID = 'form_employee' ORDER BY FKEY", rs -> {
            while (rs.next()) {
                System.out.println("form text: " + rs.getString(1) + " = " + rs.getString(2));
            }
            return null;
        });
        list.getNotifications().forEach(n -> System.out.println("list shows " + n));
    }

    public static void cloud(String id, String number, String name) {
        DB.update(DBRoute.meta, "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES (?, ?, ?)", new Object[]{id, number, name});
    }

    public static void app(String id, String number, String name, String cloudId) {
        DB.update(DBRoute.meta, "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloud, ftype) VALUES (?, ?, ?, ?, '0')",
                new Object[]{id, number, name, cloudId});
    }

    /**
     * A design row of that table (T_META_FORMDESIGN, T_META_ENTITYDESIGN or T_META_APPDESIGN) whose items are
     * {itemId, type, zh_CN text, en_US text}, with its zh_CN and en_US texts in the _L table.
     */
    public static void design(String table, String id, String number, String appId, String parentId, String[][] items) {
        List<Map<String, String>> data = new java.util.ArrayList<>();
        Map<String, String> zh = new LinkedHashMap<>();
        Map<String, String> en = new LinkedHashMap<>();
        for (String[] item : items) {
            Map<String, String> designItem = new LinkedHashMap<>();
            designItem.put("id", item[0]);
            designItem.put("type", item[1]);
            designItem.put("name", item[2]);
            data.add(designItem);
            zh.put(item[0], item[2]);
            en.put(item[0], item[3]);
        }
        DB.update(DBRoute.meta, "INSERT INTO " + table + " (FID, FNUMBER, FBIZAPPID, FPARENTID, FDATA) VALUES (?, ?, ?, ?, ?)",
                new Object[]{id, number, appId, parentId, JSON.toJSONString(data)});
        String texts = "INSERT INTO " + table + "_L (FID, FNUMBER, FLOCALEID, FDATA) VALUES (?, ?, ?, ?)";
        DB.update(DBRoute.meta, texts, new Object[]{id, number, "zh_CN", JSON.toJSONString(zh)});
        DB.update(DBRoute.meta, texts, new Object[]{id, number, "en_US", JSON.toJSONString(en)});
    }

    /**
     * Grants the context user these permission items on the term list.
     */
    public static void grant(String... permItems) {
        for (String permItem : permItems) {
            DB.update(DBRoute.base, "INSERT INTO T_PERM_GRANT (FUSERID, FENTITY, FPERMITEM) VALUES (?, ?, ?)",
                    new Object[]{RequestContext.get().getCurrUserId(), MetaDataConst.TERM_WORD_LIST_ENTITY, permItem});
        }
    }
}
