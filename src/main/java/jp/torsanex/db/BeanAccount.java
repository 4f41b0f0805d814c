/*
 * Mutable holder with only public fields and no methods; callers read and write each value
 * directly, and nothing here checks them.
 */
package jp.torsanex.db;

public class BeanAccount {

    public String amebaId;

    public String password;

    public String passwordDisp;
    
    public String title;
    
    public String themeFeed;
    
    public String themePost;
    
    public String entryFeed;
    
    public String entryPost;
    
    public String imageUpload;
    
    public int loninFlag;
}
