/*
 * The reply to adding a post type. It carries the new type's id, name and code under postTypePo.
 */
package cn.velvirio.esubao.bean.circle;

/**
 * 新增帖子类型的返回
 */
public class AddPostTypeDean {

    /**
     * Null when the reply has no postTypePo.
     */
    private PostTypePoBean postTypePo;

    public PostTypePoBean getPostTypePo() {
        return postTypePo;
    }

    /**
     * 新建的帖子类型
     */
    public static class PostTypePoBean {
        private int id;
        private String postTypeName;
        private String postTypeCode;

        public int getId() {
            return id;
        }

        public String getPostTypeName() {
            return postTypeName;
        }

        public String getPostTypeCode() {
            return postTypeCode;
        }
    }
}
