// Stand-in for the SuspensionIndexBar library (com.mcxtzhang.indexlib), which no registry serves:
// what the index bar asks of the app's data helper before it shows a list.
package com.mcxtzhang.indexlib.IndexBar.helper;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;

import java.util.List;

public interface IIndexBarDataHelper {
    /** Fills each item's pinyin from its target text. */
    void convert(List<? extends BaseIndexPinyinBean> datas);

    /** Fills each item's index tag: the upper-case first letter of its pinyin, "#" when that is no letter. */
    void fillIndexTag(List<? extends BaseIndexPinyinBean> datas);

    /** Sorts the items in place by tag ("#" last), then by pinyin. */
    void sortSourceDatas(List<? extends BaseIndexPinyinBean> datas);
}
