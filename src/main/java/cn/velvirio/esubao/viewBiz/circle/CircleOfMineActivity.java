/*
 * Lists the user's circles on two tabs, joined and managed, with buttons to go back and to open
 * CircleCreateActivity. The tabs and their pager adapter are built in onResume, not in initView or
 * initData, so they are rebuilt every time the screen resumes.
 */
package cn.velvirio.esubao.viewBiz.circle;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.circle.TabBean;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.viewBase.TabCircleFragment.CircleTabFragmentAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class CircleOfMineActivity extends BaseActivity {
    private static final String TAG = CircleOfMineActivity.class.getSimpleName();
    TabLayout tabCircle;
    ImageView ivBack;
    TextView tvCircleCreate;
    ViewPager vpCircle;

    public final List<TabBean> tabBeans = new ArrayList<>();

    @Override
    protected int getLayoutResource() {
        Log.e(TAG, "getLayoutResource: ");
        return R.layout.activity_circle_of_mine;
    }

    @Override
    protected void initView() {
        Log.e(TAG, "initView: ");
        tabCircle = findViewById(R.id.tab_circle);
        ivBack = findViewById(R.id.iv_circle_back);
        tvCircleCreate = findViewById(R.id.tv_circle_create);
        vpCircle = findViewById(R.id.view_pager_circle);
        tvCircleCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, CircleCreateActivity.class));
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        // Clearing first keeps exactly two entries instead of adding two more on each resume; the
        // keys "in" and "manage" reach CircleTabFragmentAdapter together with the tab names.
        tabBeans.clear();
        tabCircle.removeAllTabs();
        tabBeans.add(new TabBean("我加入的", "in"));
        tabBeans.add(new TabBean("我管理的", "manage"));
        tabCircle.addTab(tabCircle.newTab().setText(tabBeans.get(0).getName()));
        tabCircle.addTab(tabCircle.newTab().setText(tabBeans.get(1).getName()));
        CircleTabFragmentAdapter adapter = new CircleTabFragmentAdapter(getSupportFragmentManager(), tabBeans);
        vpCircle.setAdapter(adapter);
        // With a limit equal to the tab count, here 2, both pages stay loaded while switching
        // tabs.
        vpCircle.setOffscreenPageLimit(tabBeans.size());
        // Links tab taps and page swipes in both directions.
        tabCircle.setupWithViewPager(vpCircle);
    }
}
