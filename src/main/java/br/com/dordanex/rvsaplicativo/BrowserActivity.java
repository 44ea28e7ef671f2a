/*
 * Shows a web page in a WebView with JavaScript and DOM storage enabled; its address comes from
 * the BROWSER_URL intent extra. A progress dialog appears before the first load and at each
 * navigation. It is closed when a page finishes, fails or is handed off. Links containing certain
 * words, and market links, go to other apps through ACTION_VIEW intents instead of loading here.
 * Back steps through the WebView history before leaving the activity.
 */
package br.com.dordanex.rvsaplicativo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

public class BrowserActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Assigned in onCreate before the first load, and replaced in shouldOverrideUrlLoading
     * whenever the current dialog is not showing.
     */
    private ProgressDialog progressDialog;


    /**
     * Goes back one page when the WebView has history, but still runs the default up handling
     * either way and always reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp(){
        if (this.webView != null && this.webView.canGoBack()) {
            webView.goBack();
            super.onSupportNavigateUp();
            return true;
        }else{
            super.onSupportNavigateUp();
            return true;
        }
    }

    @Override
    public void onBackPressed() {

        // Back first walks the WebView's own history; only on the first page does the default
        // behaviour close the activity.
        if(this.webView != null && this.webView.canGoBack()){
            this.webView.goBack();
        }else {
            Log.d("ribas:Browser","onBack invocado");
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);


        webView = findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient(){


            // Dismissal sits inside try so an exception from closing the dialog is ignored; the
            // snackbar then confirms the load.
            @Override
            public void onPageFinished(WebView view, String url) {
               if(progressDialog.isShowing()){
                   try {
                       progressDialog.dismiss();
                   }catch (Exception e){

                   }
               }

                Snackbar.make(view, "Página carregada", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }

            // Also closes the dialog on a load error, so it does not stay on screen after a
            // failure.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if(progressDialog.isShowing()){
                    try {
                        progressDialog.dismiss();
                    }catch (Exception e){

                    }
                }

                Snackbar.make(view, "Ocorreu um erro ao tentar carregar a página", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }

            // Returning true keeps the URL out of the WebView; false lets the WebView load it
            // itself. The dialog is shown first, so even a handed-off link starts with it visible.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(!progressDialog.isShowing())
                    progressDialog = ProgressDialog.show(BrowserActivity.this,"Por favor aguarde", "Carregando...");

                // The words are matched anywhere in the whole URL, including its query, so any URL
                // containing one of them goes to an external app.
                if(url.contains("rtsp")||url.contains("playlist.m3u8")||url.contains("facebook")||url.contains("whatsapp")||url.contains("www2")
                        ||(url.contains("instagram")||url.contains("twitter")||url.contains("linkedin"))){
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // When no app accepts the intent, the exception is ignored and the method
                    // still returns true, so the current page stays.
                    try {
                        BrowserActivity.this.startActivity(intent);
                    }catch (ActivityNotFoundException e){

                    }

                    if(progressDialog.isShowing()){
                        try {
                            progressDialog.dismiss();
                        }catch (Exception e){

                        }
                    }
                    return true;

                }else if (Uri.parse(url).getScheme().equals("market")){
                    try{
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        intent.setData(Uri.parse(url));

                        ((Activity)view.getContext()).startActivity(intent);
                    }catch(ActivityNotFoundException e2){
                        Uri uri = Uri.parse(url);
                        view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                        if(progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {

                            }
                            return false;
                        }
                        return false;
                    }
                    if(progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                }else {
                    return false;
                }
                return true;
            }
        });
        // Shown before the first load, because a loadUrl call does not pass through
        // shouldOverrideUrlLoading, and onPageFinished then has a dialog to close.
        progressDialog = ProgressDialog.show(BrowserActivity.this,"Por favor aguarde", "Carregando...");
        String browserUrl = getIntent().getStringExtra("BROWSER_URL");
        webView.loadUrl(browserUrl );
    }

    @Override
    public void onDestroy(){
        // A dialog still showing would outlive the activity's window.
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();

        // destrói a WebView
        if(this.webView != null) {
            if(webView.canGoBack() ){
                webView.goBack();
            }
            // Removing child views and dropping the field lets the WebView be released together
            // with the activity.
            webView.removeAllViews();
            webView =null;
        }
        Log.d("ribas:Browser","onDestroy invocado");
    }
}
