package fyi.daydreami.phone;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Mirror of the window backdrop so every later repaint (resume, rotation) keeps the
    // current gradient. Null = the default window background.
    static volatile int[] backdrop = null;

    /** Cross-fades the window backdrop to the given gradient — called from the UI thread. dur 0 = instant. */
    static void applyBackdrop(final MainActivity act, int[] colors /* or null=default */, int dur) {
        // Stored before painting so paintBars repaints this choice on later resumes and rotations.
        backdrop = colors;
        final View decor = act.getWindow().getDecorView();
        Drawable from = decor.getBackground();
        Drawable to = colors == null
            ? act.getResources().getDrawable(R.drawable.dd_window_bg, act.getTheme())
            : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // With no current background or a zero duration, the new one is set directly.
        if (dur > 0 && from != null) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[] { from, to });
            decor.setBackground(td);
            td.startTransition(dur);
        } else {
            decor.setBackground(to);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate creates the bridge.
        registerPlugin(DreamiSpeechPlugin.class);
        registerPlugin(DreamiNotifyPlugin.class);
        super.onCreate(savedInstanceState);
        // Keep the app in light mode only
        lightOnly();
        paintBars();
    }

    // Repaints the window backdrop; a 600ms late repaint catches anything that overdrew it.
    private void paintBars() {
        final View decor = getWindow().getDecorView();
        // A transparent webview lets the window backdrop show through.
        if (getBridge() != null && getBridge().getWebView() != null)
            getBridge().getWebView().setBackgroundColor(Color.TRANSPARENT);
        // A custom backdrop skips the late repaint below.
        if (backdrop != null) {
            // A custom backdrop is set: paint its gradient.
            decor.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backdrop));
            return;
        }
        decor.setBackgroundResource(R.drawable.dd_window_bg);
        decor.postDelayed(new Runnable() { public void run() {
            // Skipped if a custom backdrop was applied during the 600ms.
            if (backdrop == null) decor.setBackgroundResource(R.drawable.dd_window_bg);
        } }, 600);
    }

    private void lightOnly() {
        // Turns off WebView force-dark on API 29 to 32.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && getBridge() != null && getBridge().getWebView() != null) {
            try {
                getBridge().getWebView().getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
            } catch (Exception ignored) {}
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        paintBars(); // keep the backdrop painted through a config change
    }

    @Override
    public void onStart() {
        super.onStart();
        paintBars();
    }

    @Override
    public void onResume() {
        super.onResume();
        paintBars();
    }
}
