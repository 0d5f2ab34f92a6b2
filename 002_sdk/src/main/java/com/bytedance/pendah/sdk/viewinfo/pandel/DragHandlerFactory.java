/*
 * Chooses how a floating panel's view is placed and dragged. Popup and system-top panels are added
 * to the current activity's decor view and moved with setX/setY. Every other panel type becomes
 * its own window through WindowManager and is moved by rewriting its layout params. Callers must
 * attach first, because offsetBy and moveTo act on the view (and params) stored by attach; detach
 * removes it. getX/getY report the last position set by offsetBy or moveTo, and return 0 before
 * any move.
 */
package com.bytedance.pendah.sdk.viewinfo.pandel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bytedance.pendah.sdk.viewinfo.lifecycle.ActivityLifecycleTracker;

/**
 * 创建视图拖动处理器
 */
public final class DragHandlerFactory {
	/**
	 * 视图拖动处理器
	 */
	public interface DragHandler {
		/**
		 * 将 view 放置到拖动处理器所属层级
		 */
		void attach(View view, ViewGroup.LayoutParams layoutParams);

		/**
		 * 将 view 从拖动处理器所属层级移除
		 */
		void detach(View view);

		/**
		 * 移动指定距离
		 *
		 * @param dx 相对 X 轴移动的距离
		 * @param dy 相对 Y 轴移动的距离
		 */
		void offsetBy(float dx, float dy);

		/**
		 * 移动到指定位置
		 */
		void moveTo(float x, float y);

		/**
		 * 记录的视图 X 坐标
		 */
		int getX();

		/**
		 * 记录的视图 Y 坐标
		 */
		int getY();
	}

	/**
	 * 创建视图拖拽
	 */
	public static DragHandler create(final FloatingPanel panel) {
		// The activity is captured once, when the handler is created, so the handler stays bound
		// to that activity's decor view or window manager.
		final Activity activity = ActivityLifecycleTracker.peekInstance().getCurrentActivity();
		if (panel.getPanelType() == PanelType.TYPE_POPUP
		|| panel.getPanelType() == PanelType.TYPE_SYSTEM_TOP) {
			final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
			return new DragHandler() {
				private View view;
				private int posX, posY;

				@Override
				public void attach(View view, ViewGroup.LayoutParams layoutParams) {
					// 转换 LayoutParams
					if (layoutParams instanceof WindowManager.LayoutParams) {
						WindowManager.LayoutParams lp = (WindowManager.LayoutParams) layoutParams;
						// Window params are turned into margins so that their position carries
						// over, e.g. x=20, y=100 gives leftMargin 20 and topMargin 100.
						ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(lp.width, lp.height);
						marginLayoutParams.topMargin = lp.y;
						marginLayoutParams.leftMargin = lp.x;
						layoutParams = marginLayoutParams;
					}
					// 添加到 DecorView
					this.view = view;
					decorView.addView(view, layoutParams);
				}

				@Override
				public void detach(View view) {
					decorView.removeView(view);
				}

				@Override
				public void offsetBy(float dx, float dy) {
					// Offsets build on the view's current translated position, e.g. getX 50 plus
					// dx 12.7 sets X to 62.7, and posX records 62 because the cast truncates.
					float x = this.view.getX() + dx;
					float y = this.view.getY() + dy;
					this.view.setX(x);
					this.view.setY(y);
					posX = (int) x;
					posY = (int) y;
				}

				@Override
				public void moveTo(float x, float y) {
					view.setX(x);
					view.setY(y);
					posX = (int) x;
					posY = (int) y;
				}

				@Override
				public int getX() {
					return posX;
				}

				@Override
				public int getY() {
					return posY;
				}
			};
		} else {
			return new WindowDragHandler(activity);
		}
	}


	/**
	 * 使用 WindowManager 实现拖动
	 */
	static final class WindowDragHandler implements DragHandler {
		/**
		 * layoutParams is the same object passed to addView, so changing its x/y and calling
		 * updateViewLayout is what moves the window.
		 */
		private WindowManager windowManager;
		private WindowManager.LayoutParams layoutParams;
		private View view;
		private int posX;
		private int posY;

		public WindowDragHandler(Context context) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		@Override
		public void attach(View view, ViewGroup.LayoutParams layoutParams) {
			WindowManager.LayoutParams target;
			// 转换类型
			if (layoutParams instanceof WindowManager.LayoutParams) {
				target = (WindowManager.LayoutParams) layoutParams;
			} else {
				// Only width and height are copied; every other field keeps the
				// WindowManager.LayoutParams default.
				target = new WindowManager.LayoutParams();
				target.width = layoutParams.width;
				target.height = layoutParams.height;
			}
			// 添加到 WindowManager
			windowManager.addView(view, target);
			this.layoutParams = target;
			this.view = view;
		}

		@Override
		public void detach(View view) {
			try{
				// Any exception, such as one from removing a view that is no longer attached, is
				// printed and swallowed, so detaching twice does not propagate an error.
				windowManager.removeView(view);
			}catch (Exception e){
				e.printStackTrace();
			}

		}

		@Override
		public void offsetBy(float dx, float dy) {
			// The compound assignment narrows to int on each step, e.g. x 10 += 2.9 gives 12, so
			// the fractional part of every drag step is dropped.
			layoutParams.x += dx;
			layoutParams.y += dy;
			posX = layoutParams.x;
			posY = layoutParams.y;
			windowManager.updateViewLayout(view, layoutParams);
		}

		@Override
		public void moveTo(float x, float y) {
			layoutParams.x = (int) x;
			layoutParams.y = (int) y;
			posX = layoutParams.x;
			posY = layoutParams.y;
			windowManager.updateViewLayout(view, layoutParams);
		}

		@Override
		public int getX() {
			return posX;
		}

		@Override
		public int getY() {
			return posY;
		}
	}
}
