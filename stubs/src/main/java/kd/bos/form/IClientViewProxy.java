/*
 * Stand-in for the Kingdee Cosmic platform: sends actions to the client; the stand-in view records them.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);
}
