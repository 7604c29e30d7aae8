/*
 * A circle's post types. Each PostType can be parcelled into an Intent or Bundle. The
 * three-argument constructor builds entries in code, such as an "all" entry whose code is empty.
 */
package cn.velvirio.esubao.bean.circle;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 圈子的帖子类型列表
 */
public class PostTypeList {

    /**
     * Null when the reply has no list.
     */
    private List<PostType> list;

    public List<PostType> getList() {
        return list;
    }

    /**
     * 帖子类型；postTypeCode 为空表示"全部"
     */
    public static class PostType implements Parcelable {

        private int id;
        private String postTypeName;
        private String postTypeCode;

        public PostType() {
        }

        public PostType(int id, String postTypeName, String postTypeCode) {
            this.id = id;
            this.postTypeName = postTypeName;
            this.postTypeCode = postTypeCode;
        }

        /**
         * Reads id, then name, then code, the order writeToParcel writes them; both methods must
         * change together.
         */
        protected PostType(Parcel in) {
            id = in.readInt();
            postTypeName = in.readString();
            postTypeCode = in.readString();
        }

        public String getPostTypeName() {
            return postTypeName;
        }

        /**
         * Only the name can change after construction; id and code stay as read or constructed.
         */
        public void setPostTypeName(String postTypeName) {
            this.postTypeName = postTypeName;
        }

        public String getPostTypeCode() {
            return postTypeCode;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // id is written and read back even though no getter exposes it.
            dest.writeInt(id);
            dest.writeString(postTypeName);
            dest.writeString(postTypeCode);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PostType> CREATOR = new Creator<PostType>() {
            @Override
            public PostType createFromParcel(Parcel in) {
                return new PostType(in);
            }

            @Override
            public PostType[] newArray(int size) {
                return new PostType[size];
            }
        };
    }
}
