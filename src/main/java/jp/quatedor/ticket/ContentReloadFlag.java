/*
 * Process-wide mutable flag, false at start, shared by any code that reads or sets it.
 */
package jp.quatedor.ticket;

public class ContentReloadFlag {
  /**
   * コンテンツ更新通知
   **/
  public static boolean contentReloadFlag = false;
}
