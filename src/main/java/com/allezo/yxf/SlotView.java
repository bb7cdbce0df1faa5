/*
 * Carousel view bound to one ad slot, whose slot id and description come from XML attributes or
 * from the setters. Every constructor hooks up four carousel listeners: data-hub, normal, track
 * and daily play-count reporting. On the first pre-draw after creation, the view fetches the
 * cached ad list for its slot from Yxf and hands it to the carousel as its play list. Views
 * compare and hash by slot id alone, so two views for the same slot count as equal.
 */
package com.allezo.yxf;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.allezo.component_widget.AD;
import com.allezo.component_widget.CarouselView;
import com.allezo.yxf.datahub.SupportDataHubReportListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class SlotView extends CarouselView {

    /**
     * 广告位id
     */
    private int yxfSlotId;

    private String yxfSlotDes;

    public SlotView(@NonNull Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public SlotView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public SlotView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SlotView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getYxfSlotId() {
        return yxfSlotId;
    }

    public void setYxfSlotId(int yxfSlotId) {
        this.yxfSlotId = yxfSlotId;
    }

    public String getYxfSlotDes() {
        return yxfSlotDes;
    }

    public void setYxfSlotDes(String yxfSlotDes) {
        this.yxfSlotDes = yxfSlotDes;
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.SlotView, defStyleAttr, defStyleRes);

            // Without the attribute the slot id is -1, and the description is null when unset.
            yxfSlotId = typedArray.getInt(R.styleable.SlotView_yxfSlotId, -1);
            yxfSlotDes = typedArray.getString(R.styleable.SlotView_yxfSlotDes);

            // recycle hands the TypedArray back to the system, so it must come after both reads.
            typedArray.recycle();
        }

        // The listeners are added on every constructor path, including the code-only one that has
        // no attributes.
        addOnCarouselListener(new SupportDataHubReportListener());
        addOnCarouselListener(new SupportNormalReportListener());
        addOnCarouselListener(new SupportTrackReportListener());
        addOnCarouselListener(new SupportDayPlayCountListener());

        ViewTreeObserver vto = getViewTreeObserver();
        // The listener reaches the view only through a weak reference, so the observer does not
        // keep a discarded view alive.
        vto.addOnPreDrawListener(new StaticOnPreDrawListener(new WeakReference<>(this)));
    }

    static class StaticOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        final WeakReference<SlotView> slotViewWeakReference;

        private StaticOnPreDrawListener(WeakReference<SlotView> slotViewWeakReference) {
            this.slotViewWeakReference = slotViewWeakReference;
        }

        @Override
        public boolean onPreDraw() {
            // Without its view there is nothing to load: the window's draw goes on.
            if (slotViewWeakReference == null) {
                return true;
            }
            SlotView slotView = slotViewWeakReference.get();
            if (slotView == null) {
                return true;
            }
            // The listener removes itself before loading, so the ad list is fetched once, on the
            // first frame only.
            slotView.getViewTreeObserver().removeOnPreDrawListener(this);

            List<AD> normalAdList = Yxf.getInstance().getNormalAdListByCache(slotView);
            slotView.setPlayList(normalAdList);

            // Returning false cancels this draw pass, so the next frame is drawn with the new play
            // list.
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SlotView)) return false;
        SlotView slotView = (SlotView) o;
        // Only the slot id is compared and the description is ignored, which keeps equals
        // consistent with hashCode.
        return getYxfSlotId() == slotView.getYxfSlotId();
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(getYxfSlotId());
    }

    @Override
    public String toString() {
        return "SlotView{" +
                "yxfSlotId=" + yxfSlotId +
                ", yxfSlotDes='" + yxfSlotDes + '\'' +
                '}';
    }
}
