/*
 * Starts the client: builds the main window with its menu bar, centres it and opens the connection
 * dialog. It then keeps the main thread looping, logging memory use once a minute.
 */
package jp.quadevex.jirc;

import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;

/**
 * jIRCのエントリーポイント
 */
public class Main {
    /**
     * mainメソッド
     * @param args String[]
     */
    public static void main(String[] args) {
        try {
            final Window window = new Window();
            window.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
            window.setJMenuBar(new IRCMenuBar(window));
            //ウィンドウを画面の中央にセットする
            Dimension screenSize = window.getToolkit().getScreenSize();
            Dimension windowSize = window.getSize();
            // Centring subtracts half of the size difference, so a 1280x800 screen and a 640x480
            // window give (320, 160).
            window.setLocation((screenSize.width - windowSize.width) / 2,
                         (screenSize.height - windowSize.height) / 2);
            window.show();
            //コネクションダイアログを生成
            window.Connection();
          int free = 0;
          int total = 0;
          int beforef = 0;
          int beforet = 0;
          //1分ごとにメモリ使用量を出力する
          while (true) {
            Thread.sleep(1000 * 60);
            total = (int)(Runtime.getRuntime().totalMemory() / 1024);
            free = (int)(Runtime.getRuntime().freeMemory() / 1024);
            // A line is printed only when both free and total memory, in KB, differ from the
            // previous sample.
            if (free != beforef && total != beforet) {
              System.out.println(DateFormat.getDateInstance().format(new Date()) +
                                 "memory free " + free + " KB, total " +
                                 total + " KB");
            }
            beforef = free;
            beforet = total;
          }
        }
        catch (Exception e) {
            // An exception, including an interrupted sleep, ends the loop after its trace is
            // printed.
            e.printStackTrace();
        }
    }
}
