package jp.quadevex.jirc;

import javax.swing.JApplet;

/**
 * jIRCのアプレットです。Mainがフレームに対して行うことをアプレットに対して行います。
 */
public class MainApplet extends JApplet {
    /**
     * アプレットを初期化します。
     */
    public void init() {
        Window window = new Window(this);
        // The window's menu bar is the one that setConnection reads; the same bar is shown here.
        IRCMenuBar bar = new IRCMenuBar(window);
        window.setJMenuBar(bar);
        setJMenuBar(bar);
        //コネクションダイアログを生成
        window.Connection();
    }
}
