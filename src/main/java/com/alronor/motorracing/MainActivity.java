/*
 * Hosts the game view with an overlaid banner ad and implements AdController by posting messages
 * to a Handler created on the UI thread, where the ad views are changed. An interstitial request
 * shows a blocking wait dialog. Two seconds later an ad is shown if one is loaded and 240 s have
 * passed since the last. The dialog closes when the ad closes, when nothing is shown, or on
 * resume. Pausing cancels a pending show, and closing an ad starts loading the next one.
 */
package com.alronor.motorracing;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdRequest.Builder;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AndroidApplication implements AdController{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		paused=false;
		// requestWindowFeature must come before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		View gameView=initializeForView(new MotorRacingGame(this));
		bannerAd=new AdView(this);
		bannerAd.setAdUnitId("BANNER_AD_UNIT_ID");
        bannerAd.setAdSize(AdSize.BANNER);
        AdRequest request=new Builder().build();
        bannerAd.loadAd(request);
        RelativeLayout.LayoutParams bannerParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout container=new RelativeLayout(this);
        // The game view is added first so the banner, added next and pinned top-right, draws above
        // it.
        container.addView(gameView);
        container.addView(bannerAd, bannerParams);
        setContentView(container);
        bannerAd.setVisibility(View.GONE);
        
        waitDialog=new ProgressDialog(this);
        waitDialog.setMessage(getString(R.string.wait));
        waitDialog.setIndeterminate(true);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        
        //create and load interstitial ad
        interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId("INTERSTITIAL_AD_UNIT_ID");
        // Backdating by 60 s lets the loadInterstitial call below pass its 30 s throttle.
        lastAdRequest=System.currentTimeMillis()-60000;
        // now minus 220 s, together with the 240 s gap, allows the first interstitial 20 s after
        // start.
        lastInterstitialShown=System.currentTimeMillis()-240000+20000; //ignore first 20 seconds.
        adsShown=0;
        interstitialPending=false;
        interstitialAd.setAdListener(new AdClosedListener());
        loadInterstitial();
	}
	
	AdView bannerAd;
	InterstitialAd interstitialAd;
	ProgressDialog waitDialog;
	long lastInterstitialShown=0;
	private boolean interstitialPending=false;
	private long lastAdRequest=0L;
	int adsShown=0;
	Handler handler=new Handler(new MessageHandler());
	boolean paused=false;
	
	private static final int DISMISS=0;
	private static final int SHOW=1;
	private static final int OPENMARKET=2;
	private static final int INTERSTITIAL=4;
	
	final void loadInterstitial(){
		// At most one request every 30 s; a call inside that window is dropped, not queued.
		if(System.currentTimeMillis()-lastAdRequest<30000 || adsShown >= 500000) return;
		lastAdRequest=System.currentTimeMillis();
		AdRequest request=new Builder().build();
		interstitialAd.loadAd(request);
	}
	
	final boolean canShowInterstitial(){
		// True only when not paused, an ad is loaded and 240 s have passed since the last show. If
		// no ad is loaded, a throttled load starts instead.
		if(paused || interstitialAd==null || adsShown >= 500000) return false;
		else if(interstitialAd.isLoaded()){
			if(System.currentTimeMillis()-lastInterstitialShown>=240000){
				return true;
			}
		}else{
			loadInterstitial();
		}
		return false;
	}
	
	@Override
	public final void setBannerVisible(boolean visible){
		handler.sendEmptyMessage(visible?SHOW:DISMISS);
	}
	
	@Override
	public final void openMarket(){
		handler.sendEmptyMessage(OPENMARKET);
	}
	
	private final class MessageHandler implements Handler.Callback{
		@Override
		public final boolean handleMessage(Message msg){
			switch(msg.what){
			case DISMISS:
				bannerAd.setVisibility(View.GONE);
				break;
			case SHOW:
				bannerAd.setVisibility(View.VISIBLE);
				break;
			case OPENMARKET:
				// If no app handles the market: scheme, the same search opens as a web page.
				try{
					MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:ExampleStudio")));
				}catch(ActivityNotFoundException ex){
					MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio")));
				}
				break;
			case INTERSTITIAL:
				// The delayed show checks the state again, since pause, loading or timing may have
				// changed during the 2 s wait.
				if(paused){
					waitDialog.dismiss();
				}else{
					boolean shown=false;
					if(MainActivity.this.canShowInterstitial()){
						adsShown++;
						lastInterstitialShown=System.currentTimeMillis();
						interstitialAd.show();
						shown=true;
					}
					// Once an ad is shown, the dialog stays up until AdClosedListener or onResume
					// closes it.
					if(!shown) waitDialog.dismiss();
				}
				if(handler!=null) handler.removeMessages(INTERSTITIAL);
				break;
			}
			return true;
		}
	}
	
	private final class AdWaitTask implements Runnable{
		@Override
		public final void run() {
			if(!paused){
				if(MainActivity.this.canShowInterstitial()){
					// removeMessages keeps repeated requests from stacking several delayed shows.
					if(!waitDialog.isShowing()) waitDialog.show();
					handler.removeMessages(INTERSTITIAL);
					handler.sendEmptyMessageDelayed(INTERSTITIAL, 2000);
				}
			}
		}
	}
	
	@Override
	protected void onPause(){
		if(bannerAd!=null) bannerAd.pause();
		paused=true;
		// Cancels a pending delayed show so no ad opens in the background; onResume closes the
		// dialog.
		if(handler!=null) handler.removeMessages(INTERSTITIAL);
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(bannerAd!=null) bannerAd.resume();
		paused=false;
		if(waitDialog!=null && waitDialog.isShowing()) waitDialog.dismiss();
	}
	
	@Override
	protected void onDestroy(){
		if(bannerAd!=null) bannerAd.destroy();
		super.onDestroy();
		System.exit(0);
	}
	
	private final class AdClosedListener extends AdListener{
		@Override
		public final void onAdClosed(){
			// Loading on close keeps an ad ready for the next request, subject to the 30 s
			// throttle.
			MainActivity.this.loadInterstitial();
			if(waitDialog.isShowing())
				waitDialog.dismiss();
		}
	}
	
	@Override
	public final void showInterstitial(){
		try{
			// Callable from the game's render thread; the work is posted to the UI thread.
			MainActivity.this.runOnUiThread(new AdWaitTask());
		}catch(Exception ex){
			
		}
	}
}
