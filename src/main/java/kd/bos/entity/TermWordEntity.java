/*
 * A plain bean for one term word, holding string ids, term text, cloud, app and language ids, a
 * status and a system flag. The getter and setter pairs let FilterAndSortBuilder resolve
 * properties by name.
 */
package kd.bos.entity;

/**
 * 词条Entity
 */
public class TermWordEntity {

    /**
     * Unlike the composed entry, id is a String here, so it compares exactly as stored.
     */
    private String id;

    private String lanid;

    private String termword;

    private String termwordcust;

    private String cloudid;

    private String appid;

    private String wordstatus;

    /**
     * This is a wrapper Boolean read through getIssystem, and a null flag reads as "" in filters,
     * matching "is null".
     */
    private Boolean issystem;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLanid() {
        return lanid;
    }

    public void setLanid(String lanid) {
        this.lanid = lanid;
    }

    public String getTermword() {
        return termword;
    }

    public void setTermword(String termword) {
        this.termword = termword;
    }

    public String getTermwordcust() {
        return termwordcust;
    }

    public void setTermwordcust(String termwordcust) {
        this.termwordcust = termwordcust;
    }

    public String getCloudid() {
        return cloudid;
    }

    public void setCloudid(String cloudid) {
        this.cloudid = cloudid;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getWordstatus() {
        return wordstatus;
    }

    public void setWordstatus(String wordstatus) {
        this.wordstatus = wordstatus;
    }

    public Boolean getIssystem() {
        return issystem;
    }

    public void setIssystem(Boolean issystem) {
        this.issystem = issystem;
    }
}
