/*
 * Shows an HTML ad inside an alert dialog, or closes itself when the ad may not be shown. onCreate
 * validates the AdInfo and takes the markup from the first element of its JSON ad data. It then
 * builds a centred layout around an AdView, loads the markup into it and records the show. The
 * close button is added one message-loop turn later through the shared handler. closeDialog is the
 * exit used by the button, the posted close task and the failure paths, and the close-button
 * bitmaps live in fields so onDetachedFromWindow can recycle them.
 */
package com.mivinex.plugin.ad.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivinex.plugin.ad.download.IconDownloadTask;
import com.mivinex.plugin.ad.bean.AdActionRecord;
import com.mivinex.plugin.ad.bean.AdInfo;
import com.mivinex.plugin.ad.utils.AdUtils;
import com.mivinex.plugin.ad.utils.Logger;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class AdDialog extends AlertDialog {
    private AdView adView = null;
    private Context context = null;
    private AdInfo entity = null;

    private AdActionRecord actionRecord = null;

    private Bitmap closeNormalBitmap = null;
    private Bitmap closePressedBitmap = null;
    private ImageView closeButton;

    private RelativeLayout outerLayout = null;
    private RelativeLayout adLayout = null;

    /**
     * Created on the thread that builds the dialog, so its posted tasks run on that thread's
     * looper after the current message, which means after onCreate and show have returned.
     */
    private Handler handler = new Handler();
    private Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            closeDialog();
        }
    };

    public AdDialog(Context context, AdInfo entity) {
        super(context);
        this.context = context;
        this.entity = entity;

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        // dismiss() does nothing before show() has finished: close once it has
        if (entity == null || !AdUtils.shouldShow(entity)) {
            handler.post(closeTask);
            return;
        }
        String body = getHtmlBody();
        // The check is a plain case-sensitive substring test. Markup starting with "<HTML>", or
        // with "<html lang=...>" and no bare "<html>" anywhere, is treated as invalid and closes
        // the dialog.
        if (body == null || !body.contains("<html>")) {
            handler.post(closeTask);
        } else {
            outerLayout = new RelativeLayout(context);
            adLayout = new RelativeLayout(context);
            // The outer layout fills the window and centres adLayout, which only wraps the AdView.
            // A right-aligned child of adLayout therefore sits at the ad's top-right corner rather
            // than the screen's.
            outerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            outerLayout.setGravity(Gravity.CENTER);

            adLayout.setPadding(0, 0, 0, 0);
            adLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adLayout.setGravity(Gravity.CENTER);
            adLayout.setVerticalScrollBarEnabled(false);
            adLayout.setHorizontalScrollBarEnabled(false);

            adView = new AdView(context);
            adView.setEntity(entity);
            adLayout.addView(adView);

            outerLayout.addView(adLayout);

            setContentView(outerLayout);
            // Posted rather than called directly so the button is added after the content view is
            // installed and the current onCreate pass has finished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupCloseButton();
                }
            });

            adView.loadData(body, "text/html", "utf-8");
            adView.recordShow(0);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Both bitmaps are recycled and the fields nulled, so their pixel memory is released as
        // soon as the dialog leaves the window.
        if (closeNormalBitmap != null && !closeNormalBitmap.isRecycled()) {
            closeNormalBitmap.recycle();
            closeNormalBitmap = null;
        }
        if (closePressedBitmap != null && !closePressedBitmap.isRecycled()) {
            closePressedBitmap.recycle();
            closePressedBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    public void setupCloseButton() {
        // The button and its background are built only on the first call. Later calls skip to
        // re-attaching the existing button.
        if (closeButton == null) {
            closeButton = new ImageButton(context);

            // Looks first for a copy previously saved in the icon directory, with a file name
            // derived from the remote icon URL.
            closeNormalBitmap = AdUtils.decodeLocalBitmap(IconDownloadTask.ICON_DIR + AdUtils.getFileName("http://file.adhost.example/res/icon/close_button_normal.png"));
            closePressedBitmap = AdUtils.decodeLocalBitmap(IconDownloadTask.ICON_DIR + AdUtils.getFileName("http://file.adhost.example/res/icon/close_button_pressed.png"));
            Logger.debug("TablePlaqueAdView", "normalBitmap==>" + closeNormalBitmap);
            Logger.debug("TablePlaqueAdView", "pressedBitmap==>" + closePressedBitmap);
            // Not cached yet: use the bundled asset and download the icon in the background
            if (closeNormalBitmap == null) {
                try {
                    InputStream in = context.getAssets().open("adp_close_button_normal.png");
                    closeNormalBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // The background download starts only when no saved copy was found and the
                    // bundled asset was opened successfully.
                    new IconDownloadTask("http://file.adhost.example/res/icon/close_button_normal.png").start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (closePressedBitmap == null) {
                try {
                    InputStream in = context.getAssets().open("adp_close_button_pressed.png");
                    closePressedBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    new IconDownloadTask("http://file.adhost.example/res/icon/close_button_pressed.png").start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If either bitmap is still null, the button is still added below but has no
            // background and no click listener.
            if (closeNormalBitmap != null && closePressedBitmap != null) {
                BitmapDrawable normalDrawable = new BitmapDrawable(closeNormalBitmap);
                BitmapDrawable pressedDrawable = new BitmapDrawable(closePressedBitmap);
                StateListDrawable bgDrawable = new StateListDrawable();

                // The negative attribute matches "not pressed". A StateListDrawable uses the first
                // state set that matches, so the pressed image shows only while the button is
                // held.
                bgDrawable.addState(new int[]{-android.R.attr.state_pressed}, normalDrawable);
                bgDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
                closeButton.setBackgroundDrawable(bgDrawable);
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        closeDialog();
                    }
                });

            }
        }
        int closeSize = AdUtils.dpToPx(context, 20);
        RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(closeSize, closeSize);
        btnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Removing first keeps repeated calls from adding a view that already has a parent, which
        // addView rejects with an exception.
        adLayout.removeView(closeButton);
        adLayout.addView(closeButton, btnLp);
    }

    private String getHtmlBody() {
        String result = null;
        if (entity == null) {
            closeDialog();
        } else {
            try {
                // For ad data such as [{"body":"<html>...</html>"}] the result is the markup
                // string. Malformed JSON, an empty array or a missing "body" key throws
                // JSONException, which is printed and leaves the result null, so onCreate closes
                // the dialog.
                result = new JSONArray(entity.getAdData()).getJSONObject(0).getString("body");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void closeDialog() {
        try {
            // cancel is used only while showing, followed by an unconditional dismiss. Any
            // exception is printed and swallowed so a close coming from a posted task or a click
            // cannot crash the app.
            if (isShowing())
                cancel();
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
