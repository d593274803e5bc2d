package net.cynefen.ares.framework.base;

import android.view.View;

/**
 * fragment interface
 */
public interface IFragment {
  /**
   * get argument
   */
  void decodeArguments();

  /**
   * find views
   */
  void initView(View view);

  /**
   * view data
   */
  void initData();

  /**
   * event listener
   */
  void setListener();
}
