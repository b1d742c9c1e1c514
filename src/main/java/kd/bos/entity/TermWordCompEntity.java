/*
 * A serializable bean for one composed word entry. It carries numeric id and word id fields, text
 * values and status, app and language strings. Every field has a getter and setter pair, which
 * lets FilterAndSortBuilder read properties by name for in-memory filtering and sorting.
 */
package kd.bos.entity;

import java.io.Serializable;

/**
 * 词条成词Entity
 */
public class TermWordCompEntity implements Serializable {   
    /**
     * Long ids and word ids become their decimal strings when filtered or sorted as properties.
     */
    private Long id;
    private Long wordid;
    private String wordcomp;
    private String wordcompcust;
    private String key;
    private String category;
    private String subjectid;
    /**
     * The status string compares as text in filters. Only the keys in STATUS_ORDER_MAP have a sort
     * rank.
     */
    private String wordstatus;
    private String appid;
    private String lanid;

    /**
     * Each getter must keep its JavaBeans name, since reflection finds the properties by name.
     */
    public String getLanid() {
        return lanid;
    }

    public void setLanid(String lanid) {
        this.lanid = lanid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getWordid() {
        return wordid;
    }

    public void setWordid(Long wordid) {
        this.wordid = wordid;
    }

    public String getWordcomp() {
        return wordcomp;
    }

    public void setWordcomp(String wordcomp) {
        this.wordcomp = wordcomp;
    }

    public String getWordcompcust() {
        return wordcompcust;
    }

    public void setWordcompcust(String wordcompcust) {
        this.wordcompcust = wordcompcust;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubjectid() {
        return subjectid;
    }

    public void setSubjectid(String subjectid) {
        this.subjectid = subjectid;
    }

    public String getWordstatus() {
        return wordstatus;
    }

    public void setWordstatus(String wordstatus) {
        this.wordstatus = wordstatus;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }
}
