/*
 * Runs the H5 container unchanged with the earthquake layout, which must provide the same view
 * ids.
 */
package cn.velvirio.esubao.h5;

import cn.velvirio.esubao.R;

public class H5EarthquakeActivity extends H5Activity{

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_h5_earthquake;
    }

}
