package net.cynefen.ares.framework.base;

/**
 * activity interface
 */
public interface IActivity {
  /**
   * find views
   */
  void initView();

  /**
   * view data
   */
  void initData();

  /**
   * event listener
   */
  void setListener();
}
