package com.obvito.lib.ui.cell;

/**
 * 可以被PageControl或ListView调用的Adapter抽象接口
 *
 * @param <T> 内容对象的类型
 */
@Deprecated
public interface ESCellAdapter<T> {

    /**
     * @return PageControl或ListView行总数
     */
    int getCount();

    /**
     * 创建一个Cell
     */
    ESCell createCell();

    /**
     * 获取相应下标的数据项
     *
     * @param position 数据下标
     * @return 返回内容数据项
     */
    T getData(int position);

    /**
     * 用于销毁ESCell或者其它资源
     */
    void destroy();
}
