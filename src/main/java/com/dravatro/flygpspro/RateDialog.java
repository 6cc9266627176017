/*
 * A rating prompt dialog whose three buttons record the choice in SharedPrefs. "Never" sets
 * never_rate and "Later" only closes. "Rate now" stores the chosen star count under rate; for four
 * stars or more it also opens the store listing and sets never_rate.
 */
package com.dravatro.flygpspro;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

public class RateDialog extends Dialog {
    private RatingBar ratingBar;
    private TextView neverView,laterView,rateNowView;
    private int rating = 0;

    /**
     * Resets the stars to zero on every show, so an earlier choice does not carry over.
     */
    @Override
    public void show() {
        ratingBar.setRating(0);
        super.show();
    }

    public RateDialog(Context context) {
        super(context, R.style.Theme_Dialog);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.rate_dialog);
        ratingBar = findViewById(R.id.ratingBar);
        neverView = findViewById(R.id.tvNever);
        laterView = findViewById(R.id.tvLater);
        rateNowView = findViewById(R.id.tvRateNow);

        neverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefs.savePref(getContext(),"never_rate",true);
                dismiss();
            }
        });
        laterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rateNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast truncates, so 4.5 stars counts as 4 and still passes the check below.
                rating = (int)ratingBar.getRating();
                if(rating >= 4 ){
                    try {
                        // Tries the store app scheme first; if no activity handles it, the web
                        // listing opens instead.
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                    }
                    SharedPrefs.savePref(getContext(),"never_rate",true);

                    Toast.makeText(getContext(),getContext().getResources().getString(R.string.please_add_your_review_for_this_app),Toast.LENGTH_LONG).show();
                }
                // Saved for every rating, including those below four, which skip the store.
                SharedPrefs.savePref(getContext(),"rate",rating);
                dismiss();
            }
        });
    }

    public void hideNeverButton(){
        // GONE also frees the button's layout space, unlike INVISIBLE.
        neverView.setVisibility(View.GONE);
    }
    public void showNeverButton(){
        neverView.setVisibility(View.VISIBLE);
    }

}
