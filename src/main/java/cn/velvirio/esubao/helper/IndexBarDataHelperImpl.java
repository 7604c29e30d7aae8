/*
 * Prepares beans for an index bar in three steps the caller runs in order. convert stores an
 * uppercase, toneless pinyin string built from each bean's target, fillIndexTag derives a
 * one-letter tag from its first character, and sortSourceDatas orders the list by tag, then by
 * pinyin, with "#" last. The pinyin format is built once per instance and shared by every
 * conversion.
 */
package cn.velvirio.esubao.helper;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;
import com.mcxtzhang.indexlib.IndexBar.helper.IIndexBarDataHelper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Collections;
import java.util.List;

/**
 * 城市列表索引数据：汉字转拼音（大写、无声调），取首字母作索引，按索引排序（"#"排最后）
 */
public class IndexBarDataHelperImpl implements IIndexBarDataHelper {

    private static final String TAG_OTHER = "#";

    private final HanyuPinyinOutputFormat format;

    public IndexBarDataHelperImpl() {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as V, so those syllables stay within A-Z and still get a letter tag.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 由getTarget()生成拼音，汉字取第一个读音，其他字符原样保留
     */
    @Override
    public void convert(List<? extends BaseIndexPinyinBean> datas) {
        for (BaseIndexPinyinBean bean : datas) {
            bean.setBaseIndexPinyin(toPinyin(bean.getTarget()));
        }
    }

    /**
     * 索引为拼音首字母A-Z，其他为"#"
     */
    @Override
    public void fillIndexTag(List<? extends BaseIndexPinyinBean> datas) {
        for (BaseIndexPinyinBean bean : datas) {
            String pinyin = bean.getBaseIndexPinyin();
            String tag = TAG_OTHER;
            if (pinyin != null && pinyin.length() > 0) {
                // Example: pinyin "BEIJING" gives tag "B"; a target starting with a digit keeps
                // that digit after convert, so it gets "#".
                char first = Character.toUpperCase(pinyin.charAt(0));
                if (first >= 'A' && first <= 'Z') {
                    tag = String.valueOf(first);
                }
            }
            bean.setBaseIndexTag(tag);
        }
    }

    /**
     * 按索引排序，"#"排在最后；索引相同时按拼音排序（先调用convert、fillIndexTag）
     */
    @Override
    public void sortSourceDatas(List<? extends BaseIndexPinyinBean> datas) {
        Collections.sort(datas, (o1, o2) -> {
            boolean other1 = TAG_OTHER.equals(o1.getBaseIndexTag());
            boolean other2 = TAG_OTHER.equals(o2.getBaseIndexTag());
            if (other1 != other2) {
                // Returning 1 when only o1 is "#" puts every "#" bean after all lettered ones,
                // even though '#' sorts before 'A' under compareTo.
                return other1 ? 1 : -1;
            }
            int result = o1.getBaseIndexTag().compareTo(o2.getBaseIndexTag());
            // Tags and pinyin must be non-null here, which holds once convert and fillIndexTag
            // have run: convert turns a null target into "".
            return result != 0 ? result : o1.getBaseIndexPinyin().compareTo(o2.getBaseIndexPinyin());
        });
    }

    private String toPinyin(String target) {
        if (target == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            String[] pinyins = null;
            try {
                // pinyin4j returns null for non-Chinese characters, which then take the else
                // branch and are kept as they are. A character with several readings keeps only
                // the first one, which may not be the reading a place name uses.
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (pinyins != null && pinyins.length > 0) {
                sb.append(pinyins[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
