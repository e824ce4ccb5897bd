package com.dalvinor.jinweexlib.componentView;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.component.PageViewComponent;
import com.dalvinor.jinweexlib.embed.RenderContract;
import com.dalvinor.jinweexlib.embed.WeexRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The pager of a pages component. Each page is a Weex page rendered from its "url" and "params"
 * when the pager first needs it, and kept while the pager moves on. Under memory pressure
 * (TRIM_MEMORY_RUNNING_LOW or worse) the kept pages that are out of the pager are released and
 * render again when needed. A rendered page shows at once when pageVisible is set (the default),
 * otherwise when it calls pagesHelper.show().
 */
public class ComponentMemoryManager extends ViewPager {

    public interface RenderListener {
        void onRenderRenderSuccess();

        void onRenderRenderFail();
    }

    private static final List<WeakReference<ComponentMemoryManager>> managers = new ArrayList<>();

    public final PageHolderManager holderManager = new PageHolderManager();

    public final ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            trim(level);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
            trim(TRIM_MEMORY_COMPLETE);
        }
    };

    private final PageViewComponent component;
    private JSONArray pages;
    private boolean pageVisible = true;
    private RenderListener renderListener;

    public ComponentMemoryManager(Context context, PageViewComponent component) {
        super(context);
        this.component = component;
        context.registerComponentCallbacks(componentCallbacks);
        synchronized (managers) {
            managers.add(new WeakReference<>(this));
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages == null ? 0 : pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == ((PageHolder) object).container;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PageHolder holder = holderManager.get(position);
                if (holder == null) {
                    holder = new PageHolder(position, pages.getJSONObject(position));
                    holderManager.holders.add(holder);
                    holder.render();
                }
                container.addView(holder.container);
                return holder;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(((PageHolder) object).container);
            }

            @Override
            public int getItemPosition(Object object) {
                return holderManager.holders.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
            }
        });
    }

    private static List<ComponentMemoryManager> liveManagers() {
        List<ComponentMemoryManager> live = new ArrayList<>();
        synchronized (managers) {
            for (int i = managers.size() - 1; i >= 0; i--) {
                ComponentMemoryManager manager = managers.get(i).get();
                if (manager == null) {
                    managers.remove(i);
                } else {
                    live.add(manager);
                }
            }
        }
        return live;
    }

    /**
     * Shows the page rendered as this instance, in whichever pager holds it.
     */
    public static void show(String instanceId) {
        for (ComponentMemoryManager manager : liveManagers()) {
            for (PageHolder holder : manager.holderManager.holders) {
                if (instanceId.equals(holder.renderer.getInstanceId())) {
                    holder.show();
                }
            }
        }
    }

    public static void trimMemory(int level) {
        for (ComponentMemoryManager manager : liveManagers()) {
            manager.trim(level);
        }
    }

    private void trim(int level) {
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            return;
        }
        for (int i = holderManager.holders.size() - 1; i >= 0; i--) {
            PageHolder holder = holderManager.holders.get(i);
            if (holder.container.getParent() == null) {
                holderManager.holders.remove(i);
                holder.destroy();
            }
        }
    }

    public void setPages(JSONArray pages) {
        for (PageHolder holder : holderManager.holders) {
            holder.destroy();
        }
        holderManager.holders.clear();
        this.pages = pages;
        getAdapter().notifyDataSetChanged();
    }

    public void setPageVisible(boolean pageVisible) {
        this.pageVisible = pageVisible;
        if (pageVisible) {
            for (PageHolder holder : holderManager.holders) {
                holder.show();
            }
        }
    }

    public void setOnRenderEvent(RenderListener renderListener) {
        this.renderListener = renderListener;
    }

    public class PageHolderManager {
        public final List<PageHolder> holders = new ArrayList<>();

        PageHolder get(int index) {
            for (PageHolder holder : holders) {
                if (holder.index == index) {
                    return holder;
                }
            }
            return null;
        }
    }

    public class PageHolder implements RenderContract.RenderListener {
        final int index;
        final FrameLayout container;
        final WeexRenderer renderer = new WeexRenderer(this);
        private final JSONObject page;
        private View pageView;
        private boolean shown = false;

        PageHolder(int index, JSONObject page) {
            this.index = index;
            this.page = page;
            container = new FrameLayout(getContext());
        }

        void render() {
            renderer.render(page.getString("url"), page.getString("params"), getContext(), component.getInstance());
        }

        void show() {
            shown = true;
            if (pageView != null) {
                pageView.setVisibility(VISIBLE);
            }
        }

        public void destroy() {
            renderer.onDestroy();
            container.removeAllViews();
        }

        @Override
        public void onWeexViewCreated(View view) {
            pageView = view;
            view.setVisibility(pageVisible || shown ? VISIBLE : INVISIBLE);
            container.removeAllViews();
            container.addView(view);
        }

        @Override
        public void onRenderSuccess(int width, int height) {
            if (renderListener != null) {
                renderListener.onRenderRenderSuccess();
            }
        }

        @Override
        public void onRefreshSuccess(int width, int height) {
        }

        @Override
        public void onWeexViewCreatedException(String errCode, String msg) {
            if (renderListener != null) {
                renderListener.onRenderRenderFail();
            }
        }
    }
}
