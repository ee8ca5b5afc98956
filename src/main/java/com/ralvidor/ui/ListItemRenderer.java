package com.ralvidor.ui;

/**
 * Called by ListScroller.paint; index is the absolute item index, not the row within the window.
 */
public interface ListItemRenderer {
	/**
	 * 绘制指定索引的列表选项。
	 * 
	 * @param g 图形上下文
	 * @param x 绘制位置 X 坐标
	 * @param y 绘制位置 Y 坐标
	 * @param index 列表选项索引
	 * @param focused 是否为焦点项
	 */
	void drawItem(Graphics2 g, int x, int y, int index, boolean focused);

	/**
	 * 绘制列表顶部的上翻箭头提示。
	 * 
	 * @param g 目标图形上下文
	 * @param visible 是否显示上方可滚动提示
	 */
	void drawUpArrow(Graphics2 g, boolean visible);

	/**
	 * 绘制列表底部的下翻箭头提示。
	 * 
	 * @param g 目标图形上下文
	 * @param visible 是否显示下方可滚动提示
	 */
	void drawDownArrow(Graphics2 g, boolean visible);
}
