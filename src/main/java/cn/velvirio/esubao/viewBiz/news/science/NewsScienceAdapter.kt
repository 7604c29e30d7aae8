/*
 * Binds each NewsScience to a row: title and abstract go into text views, and a non-empty cover
 * path is loaded by Glide into the rounded image view.
 */
package cn.velvirio.esubao.viewBiz.news.science

import android.content.Context
import android.view.View
import android.widget.ImageView

import cn.velvirio.esubao.R
import cn.velvirio.esubao.bean.base.Const
import cn.velvirio.esubao.bean.news_science.NewsScience

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

class NewsScienceAdapter(
    context: Context?,
    list: List<NewsScience>?
) : CommonAdapter<NewsScience>(context, R.layout.item_list_news_science, list) {
    override fun convert(holder: ViewHolder?, science: NewsScience?, position: Int) {
            holder?.setText(R.id.tv_title, science?.yjkpTitle)
            holder?.setText(R.id.tv_content, science?.yjkpAbstract)
            val ivNews = holder?.getView<RoundedImageView>(R.id.iv_science_news)
            val cover = science?.cover
            // Rows are recycled, so a null or empty cover hides the image and returns, and a later
            // row with a cover must set it visible again.
            if (cover == null || cover.isEmpty()) {
                ivNews?.visibility = View.GONE
                return
            }
            ivNews?.visibility = View.VISIBLE
            // The cover is a path joined to Const.Url.BASE, with one default drawable as both
            // placeholder and error image.
            Glide.with(holder!!.convertView).load(Const.Url.BASE + science?.cover)
                .placeholder(R.drawable.default_news_science).error(R.drawable.default_news_science).into(
                ivNews as ImageView
            )
    }
}
