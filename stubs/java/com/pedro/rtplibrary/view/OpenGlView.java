/*
 * Stand-in for the RTMP camera library's preview view (not served by any registry): a real
 * SurfaceView that keeps the filter set on the picture; it renders nothing.
 */
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import com.pedro.encoder.input.gl.render.filters.NoFilterRender;

public class OpenGlView extends SurfaceView {
    private BaseFilterRender filter = new NoFilterRender();

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(BaseFilterRender filter) {
        this.filter = filter;
    }

    public BaseFilterRender getFilter() {
        return filter;
    }
}
