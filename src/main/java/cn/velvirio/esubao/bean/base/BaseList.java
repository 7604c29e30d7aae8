/*
 * Holds the data object of a paged list reply. PageData carries one page: its items, the total
 * count, the size of this page, and whether a next page exists.
 */
package cn.velvirio.esubao.bean.base;

import java.util.List;

/**
 * 分页列表接口返回：{code, message, data:{list, total, size, hasNextPage}}
 *
 * @param <T> 列表元素类型
 */
public class BaseList<T> {

    private PageData<T> data;

    public PageData<T> getData() {
        return data;
    }

    /**
     * 一页数据
     */
    public static class PageData<T> {
        /**
         * Null until filled, as no constructor or setter sets it.
         */
        private List<T> list;
        private int total;
        private int size;
        private boolean hasNextPage;

        public List<T> getList() {
            return list;
        }

        /** 总条数 */
        public int getTotal() {
            return total;
        }

        /** 本页条数 */
        public int getSize() {
            return size;
        }

        public boolean isHasNextPage() {
            return hasNextPage;
        }
    }
}
