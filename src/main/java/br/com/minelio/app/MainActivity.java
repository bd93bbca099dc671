/*
 * Hosts a web app that is served from the APK's assets under a virtual https host in one WebView,
 * and connects that page's script to native Android features. Requests to the virtual host are
 * answered from assets. Other main-frame links are passed to mail or browser apps. Bridge calls
 * from the page set shared fields such as the background source, the published flag and the
 * pending backup text. Lifecycle callbacks later read those fields: onUserLeaveHint tries
 * picture-in-picture or starts a playback service, and onActivityResult completes the file chooser
 * or the export. Extra full-screen dialogs host outside sites in their own WebViews, and
 * youtubeBrowser tracks the latest one so pause and resume reach it.
 */
package br.com.minelio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    /**
     * Main WebView that runs the app page and the MinelioAndroid bridge; it is created in onCreate
     * and destroyed in onDestroy.
     */
    private WebView web;
    /**
     * WebView of the most recently opened external dialog, paused and resumed with the activity. A
     * dismissed dialog clears it only if it still points at that dialog's own view, so a newer
     * dialog keeps its reference.
     */
    private WebView youtubeBrowser;
    private IptvSupport iptv;
    /**
     * Last playback state the page sent through updateBackground; onUserLeaveHint hands it to
     * PlaybackService, with the position already clamped to zero or more.
     */
    private String backgroundSource;
    private String backgroundTitle;
    private int backgroundPosition;
    private FrameLayout root;
    /**
     * Custom view the page made fullscreen; non-null means fullscreen is showing, and
     * onBackPressed and hideFullscreen check it first.
     */
    private View fullscreen;
    /**
     * Pending file-chooser callback. It is answered with null before being replaced, when the
     * picker cannot start, or on destroy, and answered with the result when request code 40
     * returns.
     */
    private ValueCallback<Uri[]> chooser;
    private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * Preferences JSON held between savePreferences and the result for request code 41; it is
     * cleared only after a document came back and a write was tried.
     */
    private String backup;
    /**
     * True from just before the picture-in-picture request until the mode change arrives or the
     * request fails, so onPause does not pause the WebView mid-transition.
     */
    private boolean enteringPip = false;
    private boolean backgroundActive = false;
    /**
     * elapsedRealtime of the last native player launch; a leave hint within 1500 ms of it is
     * ignored.
     */
    private long lastNativeLaunch = 0L;
    private BrandWatermark fullscreenBrand;
    /**
     * Set by the page. It decides whether fullscreen video gets the watermark and is passed as the
     * "published" extra to the player and the service.
     */
    private boolean publishedVideo = false;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xFF0C0C10);
        getWindow().setNavigationBarColor(0xFF101016);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        root = new FrameLayout(this); web = new WebView(this); iptv = new IptvSupport(this, web); root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
        // Mantém as barras do sistema fora do conteúdo, exceto em tela pequena.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            // Padding is skipped in picture-in-picture so the video fills the small window;
            // onPictureInPictureModeChanged zeroes it on entry and asks for insets again on exit.
            if (!isInPictureInPictureMode()) view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // File access is off, but content access is on and autoplay needs no gesture; mixed
        // content is blocked, and page scripts reach the bridge as MinelioAndroid.
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setDatabaseEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setMediaPlaybackRequiresUserGesture(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); web.setBackgroundColor(0xFF0C0C10); web.addJavascriptInterface(new BackupBridge(), "MinelioAndroid");
        web.setWebViewClient(new WebViewClient(){
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
                // Only the virtual host is answered locally; every other request falls through to
                // the normal network load.
                Uri uri=request.getUrl(); if(!"app.minelio.local".equals(uri.getHost())) return super.shouldInterceptRequest(view,request);
                // A missing path or "/" maps to /index.html. Any path containing ".." gets an
                // empty text body instead of an asset.
                try{String path=uri.getPath(); if(path==null||path.equals("/"))path="/index.html"; if(path.contains(".."))return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
                // The MIME type is picked by suffix, and any unlisted suffix is served as JSON.
                // For example, "/css/app.css" gives the asset name "css/app.css" with type
                // text/css.
                String name=path.substring(1); String type=name.endsWith(".html")?"text/html":name.endsWith(".js")?"application/javascript":name.endsWith(".css")?"text/css":name.endsWith(".mp4")?"video/mp4":name.endsWith(".png")?"image/png":name.endsWith(".jpg")?"image/jpeg":name.endsWith(".svg")?"image/svg+xml":"application/json";
                // A missing asset throws IOException and becomes a 404. The CORS header names only
                // the virtual host's own origin.
                WebResourceResponse response=new WebResourceResponse(type,"UTF-8",getAssets().open(name)); Map<String,String> headers=new HashMap<>(); headers.put("Access-Control-Allow-Origin","https://app.minelio.local"); response.setResponseHeaders(headers); return response;}
                catch(IOException e){return new WebResourceResponse("text/plain","UTF-8",404,"Not found",null,new ByteArrayInputStream(new byte[0]));}
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                // Subframe navigations load normally. For the main frame, mailto opens a mail app,
                // the virtual host stays in the WebView, and http or https goes to an external
                // browser; any other scheme is consumed and nothing opens.
                if(!request.isForMainFrame())return false;
                Uri uri=request.getUrl();
                if("mailto".equals(uri.getScheme())){try{startActivity(new Intent(Intent.ACTION_SENDTO,uri));}catch(Exception e){Toast.makeText(MainActivity.this,"Nenhum aplicativo de e-mail disponível",Toast.LENGTH_SHORT).show();}return true;}
                if("app.minelio.local".equals(uri.getHost()))return false;
                if("https".equals(uri.getScheme())||"http".equals(uri.getScheme())){try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(Exception e){Toast.makeText(MainActivity.this,"Nenhum navegador disponível",Toast.LENGTH_SHORT).show();}}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            // A second fullscreen request is refused at once through its own callback. Otherwise
            // the main WebView is hidden and the custom view fills root; the watermark is added
            // after it, so it sits on top.
            @Override public void onShowCustomView(View view, CustomViewCallback callback){if(fullscreen!=null){callback.onCustomViewHidden();return;}fullscreen=view;fullCallback=callback;web.setVisibility(View.GONE);root.addView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));if(publishedVideo)fullscreenBrand=BrandWatermark.add(root,MainActivity.this);getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}
            @Override public void onHideCustomView(){hideFullscreen();}
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params){if(chooser!=null)chooser.onReceiveValue(null);chooser=callback;Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);boolean image=false;for(String type:params.getAcceptTypes())if(type!=null&&type.startsWith("image/"))image=true;boolean textTrack=false;for(String type:params.getAcceptTypes())if(type!=null&&(type.contains("vtt")||type.startsWith("text/")||type.contains("mpegurl")||type.contains("m3u")))textTrack=true;intent.setType(textTrack?"*/*":image?"image/*":"video/*");try{startActivityForResult(intent,40);}catch(Exception e){chooser.onReceiveValue(null);chooser=null;}return true;}
        });
        web.loadUrl("https://app.minelio.local/index.html");
    }
    /**
     * Picture-in-picture counts as allowed only if the device has the feature and the app-op for
     * this uid and package is MODE_ALLOWED.
     */
    @SuppressWarnings("deprecation") private boolean pipAllowed(){
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))return false;
        AppOpsManager appOps=(AppOpsManager)getSystemService(APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,Process.myUid(),getPackageName())==AppOpsManager.MODE_ALLOWED;
    }
    /**
     * Without the feature the user only gets a toast. Otherwise the dialog's button opens the
     * picture-in-picture settings for this package, falling back to the app details screen.
     */
    private void showPipPermission(){
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)){Toast.makeText(this,"Este aparelho não oferece tela pequena. Use o modo de áudio em segundo plano.",Toast.LENGTH_LONG).show();return;}
        new AlertDialog.Builder(this).setTitle("Permitir tela pequena").setMessage("Para o vídeo aparecer sobre outros aplicativos, permita Picture-in-Picture para o Minelio plus na próxima tela do Android.").setPositiveButton("Abrir permissão",(dialog,which)->{try{startActivity(new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS",Uri.parse("package:"+getPackageName())));}catch(Exception e){try{startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));}catch(Exception ignored){}}}).setNegativeButton("Agora não",null).show();
    }
    /**
     * Returns true only when the system accepts picture-in-picture. explainFailure is true for the
     * bridge call and false from onUserLeaveHint, so no dialog appears while the user is leaving.
     */
    private boolean enterWebPip(boolean explainFailure){
        if(!pipAllowed()){if(explainFailure)showPipPermission();return false;}
        try{
            // Set before the request, because switching modes triggers onPause; it is reset when
            // the system refuses or throws.
            enteringPip=true;
            if(!enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16,9)).build())){enteringPip=false;return false;}
            // The WebView is resumed and the page is told right away;
            // onPictureInPictureModeChanged sends the same notice again when the mode actually
            // changes.
            web.onResume();web.evaluateJavascript("window.MinelioPlayback&&MinelioPlayback.systemPip(true)",null);
            return true;
        }catch(Exception e){
            enteringPip=false;if(explainFailure)showPipPermission();return false;
        }
    }
    @Override public void onPictureInPictureModeChanged(boolean inPip,Configuration config){
        super.onPictureInPictureModeChanged(inPip,config);
        enteringPip=false;
        if(inPip){root.setPadding(0,0,0,0);web.onResume();}else root.requestApplyInsets();
        web.evaluateJavascript("window.MinelioPlayback&&MinelioPlayback.systemPip("+inPip+")",null);
    }
    @Override protected void onStop(){
        super.onStop();
        // In picture-in-picture the WebView keeps running. Otherwise it is paused, and when the
        // activity is finishing all page videos are paused and the playback session is cleared.
        if(!isInPictureInPictureMode()){
            web.onPause();
            if(isFinishing())web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.pause());window.MinelioPlayback&&MinelioPlayback.clearSession()",null);
        }
    }
    /**
     * Returning false lets the WebView load http and https itself. Every other main-frame scheme
     * is consumed: vnd.youtube and intent links are rewritten to https loads, and the rest are
     * dropped.
     */
    private boolean keepYouTubeInside(WebView view,WebResourceRequest request){
        if(!request.isForMainFrame())return false;
        Uri uri=request.getUrl(); String scheme=uri.getScheme();
        if("https".equals(scheme)||"http".equals(scheme))return false;
        if("vnd.youtube".equals(scheme)){
            String id=uri.getSchemeSpecificPart().replaceFirst("^//","").split("[?&#/]",2)[0];
            if(id.matches("[A-Za-z0-9_-]{11}"))view.loadUrl("https://m.youtube.com/watch?v="+id);
            return true;
        }
        if("intent".equals(scheme)){
            try{
                Intent intent=Intent.parseUri(uri.toString(),Intent.URI_INTENT_SCHEME);
                // The fallback URL is used only if it is https on youtube.com, a subdomain of it,
                // or youtu.be. Otherwise an intent URI on one of those hosts is reloaded as https
                // without its fragment, which holds the intent extras.
                String fallback=intent.getStringExtra("browser_fallback_url");
                if(fallback!=null){
                    Uri fallbackUri=Uri.parse(fallback);
                    String host=fallbackUri.getHost();
                    if("https".equals(fallbackUri.getScheme())&&host!=null&&(host.equals("youtube.com")||host.endsWith(".youtube.com")||host.equals("youtu.be"))){
                        view.loadUrl(fallbackUri.toString());return true;
                    }
                }
                String host=uri.getHost();
                if(host!=null&&(host.equals("youtube.com")||host.endsWith(".youtube.com")||host.equals("youtu.be")))
                    view.loadUrl(uri.buildUpon().scheme("https").fragment(null).build().toString());
            }catch(Exception ignored){}
            return true;
        }
        return true;
    }
    @SuppressLint("SetJavaScriptEnabled")
    private void showYouTubeBrowser(){
        showOfficialBrowser("https://m.youtube.com/","YouTube");
    }
    @SuppressLint("SetJavaScriptEnabled")
    private void showOfficialBrowser(String url,String label){
        Dialog dialog=new Dialog(this,android.R.style.Theme_Material_NoActionBar);
        LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);layout.setBackgroundColor(0xFF101016);
        Button close=new Button(this),back=new Button(this),reload=new Button(this);
        layout.addView(YouTubeToolbar.create(this,close,back,reload,label));
        TextView status=new TextView(this);
        status.setTextColor(0xFFB6B6C0);status.setTextSize(12);status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        int pad=Math.round(12*getResources().getDisplayMetrics().density);
        status.setPadding(pad,pad/3,pad,pad/3);
        status.setText("Conectando · "+label);
        layout.addView(status);
        WebView browser=new WebView(this);youtubeBrowser=browser;
        WebSettings settings=browser.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);settings.setMediaPlaybackRequiresUserGesture(true);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        browser.setBackgroundColor(0xFF101016);
        // One-element arrays let the lambdas and the anonymous client reassign the fullscreen
        // video dialog and its callback.
        final Dialog[] full={null};final WebChromeClient.CustomViewCallback[] viewCallback={null};
        browser.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return keepYouTubeInside(view,request);}
            // The status line hides after a page finishes, and the back button follows the current
            // history.
            @Override public void onPageFinished(WebView view,String loaded){status.setVisibility(View.GONE);back.setEnabled(view.canGoBack());}
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){
                if(request.isForMainFrame())status.setText("Não foi possível carregar a página oficial. Verifique a conexão e tente ↻.");
            }
        });
        browser.setWebChromeClient(new WebChromeClient(){
            @Override public void onShowCustomView(View customView,CustomViewCallback callback){
                // Only one video dialog exists at a time. Dismissing it by back key,
                // onHideCustomView or the parent's dismissal calls onCustomViewHidden once, and
                // then the callback is nulled.
                if(full[0]!=null){callback.onCustomViewHidden();return;}
                viewCallback[0]=callback;
                Dialog video=new Dialog(MainActivity.this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                full[0]=video;video.setContentView(customView);
                video.setOnDismissListener(d->{full[0]=null;if(viewCallback[0]!=null){viewCallback[0].onCustomViewHidden();viewCallback[0]=null;}});
                video.show();video.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
            }
            @Override public void onHideCustomView(){if(full[0]!=null)full[0].dismiss();}
        });
        // Zero height with weight 1 makes the WebView fill the space below the toolbar and status
        // line.
        layout.addView(browser,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        dialog.setContentView(layout);
        close.setOnClickListener(v->dialog.dismiss());
        back.setOnClickListener(v->{if(browser.canGoBack())browser.goBack();});
        reload.setOnClickListener(v->{status.setText("Conectando · "+label);browser.reload();});
        dialog.setOnKeyListener((d,code,event)->{
            // Back is acted on at key-up: it closes fullscreen video first, then goes back in
            // history, then closes the dialog. Down events are consumed too, so the default back
            // handling never runs.
            if(code==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_UP){
                if(full[0]!=null)full[0].dismiss();else if(browser.canGoBack())browser.goBack();else dialog.dismiss();
                return true;
            }
            return code==KeyEvent.KEYCODE_BACK;
        });
        // Teardown closes any video dialog, blanks the page and destroys the WebView, and clears
        // youtubeBrowser only if a newer dialog has not replaced it.
        dialog.setOnDismissListener(d->{if(full[0]!=null)full[0].dismiss();browser.stopLoading();browser.loadUrl("about:blank");browser.removeAllViews();browser.destroy();if(youtubeBrowser==browser)youtubeBrowser=null;});
        dialog.show();dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        browser.loadUrl(url);
    }
    private void hideFullscreen(){
        // The watermark is removed even when no custom view is showing; a second call then returns
        // at the null check.
        if(fullscreenBrand!=null){root.removeView(fullscreenBrand);fullscreenBrand=null;}
        if(fullscreen==null)return;
        // The page's callback is told only after the view is removed and the fullscreen flag is
        // cleared, and the callback is then dropped so it runs once.
        root.removeView(fullscreen);fullscreen=null;web.setVisibility(View.VISIBLE);getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);if(fullCallback!=null)fullCallback.onCustomViewHidden();fullCallback=null;
    }
    /**
     * Configuration changes are forwarded to iptv, which may still be null if onCreate has not
     * reached it.
     */
    @Override public void onConfigurationChanged(Configuration config){super.onConfigurationChanged(config);if(iptv!=null)iptv.configurationChanged();}
    /**
     * Code 40 gives the chooser the picked URI, or null on cancel or empty data. Code 41 writes
     * the backup as UTF-8 into the chosen document and shows a toast for success or failure.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code==40&&chooser!=null){chooser.onReceiveValue(result==RESULT_OK&&data!=null&&data.getData()!=null?new Uri[]{data.getData()}:null);chooser=null;}if(code==41&&result==RESULT_OK&&data!=null&&data.getData()!=null&&backup!=null){try(OutputStream out=getContentResolver().openOutputStream(data.getData())){out.write(backup.getBytes("UTF-8"));Toast.makeText(this,"Preferências exportadas",Toast.LENGTH_SHORT).show();}catch(Exception e){Toast.makeText(this,"Falha ao salvar o arquivo",Toast.LENGTH_LONG).show();}backup=null;}}
    /**
     * Fullscreen closes first. Otherwise the script asks each page layer in turn and returns a
     * tag. evaluateJavascript hands back a JSON string, so exit arrives with quotes, and only that
     * case asks before finishing.
     */
    @Override public void onBackPressed(){if(fullscreen!=null){hideFullscreen();return;}web.evaluateJavascript("(function(){if(window.MinelioWatch&&MinelioWatch.back())return 'details';if(window.MinelioShorts&&MinelioShorts.back())return 'shorts';if(window.MinelioChat&&MinelioChat.back())return 'chat';var d=document.getElementById('dialog');if(d&&d.open){closeDialog();return 'dialog';}if(typeof page!=='undefined'&&page!=='Início'){go('Início');return 'home';}return 'exit';})()",result->{if("\"exit\"".equals(result))new AlertDialog.Builder(this).setMessage("Sair do Minelio plus?").setPositiveButton("Sair",(d,w)->finish()).setNegativeButton("Continuar",null).show();});}

    @Override protected void onUserLeaveHint(){
        super.onUserLeaveHint();
        // Ao sair do app com vídeo ativo, tenta a tela pequena; sem ela, segue só o áudio em segundo plano.
        if(!backgroundActive||backgroundSource==null||SystemClock.elapsedRealtime()-lastNativeLaunch<=1500)return;
        if(enterWebPip(false))return;
        Toast.makeText(this,"Áudio em segundo plano. Para mostrar o vídeo, toque em ▣ e permita a tela pequena.",Toast.LENGTH_LONG).show();
        try{
            // The service gets the same extras as the player except mode. Afterwards the page's
            // two players are paused, its session is cleared, and backgroundActive is reset so a
            // later leave hint does not start the service again.
            startForegroundService(new Intent(this,PlaybackService.class)
                .putExtra("published",publishedVideo).putExtra("src",backgroundSource).putExtra("title",backgroundTitle)
                .putExtra("position",backgroundPosition));
            backgroundActive=false;
            web.evaluateJavascript("document.querySelectorAll(\"#player,#nxMiniVideo\").forEach(v=>v.pause());window.MinelioPlayback&&MinelioPlayback.clearSession()",null);
        }catch(Exception e){Toast.makeText(this,"Não foi possível iniciar o áudio em segundo plano",Toast.LENGTH_LONG).show();}
    }
    /**
     * The pending chooser is answered with null before the WebViews are torn down.
     */
    @Override protected void onDestroy(){if(chooser!=null)chooser.onReceiveValue(null);if(iptv!=null)iptv.destroy();web.destroy();super.onDestroy();}
    // A WebView principal segue ativa em tela pequena ou enquanto entra nela.
    @Override protected void onPause(){super.onPause();if(iptv!=null)iptv.pause();if(!isInPictureInPictureMode()&&!enteringPip)web.onPause();if(youtubeBrowser!=null)youtubeBrowser.onPause();}
    /**
     * If the playback service is ready, the page is synced to its position divided by 1000.0; for
     * example, 90500 becomes 90.5.
     */
    @Override protected void onResume(){super.onResume();if(web!=null){web.onResume();PlaybackService service=PlaybackService.current;if(service!=null&&service.ready)web.evaluateJavascript("window.MinelioPlayback&&MinelioPlayback.syncNative("+(service.position()/1000.0)+")",null);}if(youtubeBrowser!=null)youtubeBrowser.onResume();}

    /**
     * Bridge methods run on a WebView background thread, so UI work and field writes are posted
     * with runOnUiThread; the IPTV calls go straight to iptv on that thread.
     */
    public class BackupBridge{
    @JavascriptInterface public void enterVideoPip(){
        runOnUiThread(()->enterWebPip(true));
    }
    @JavascriptInterface public void openPipPermission(){runOnUiThread(()->showPipPermission());}
    @JavascriptInterface public void shareText(String text){
        // Null text or text longer than 10000 characters is dropped silently.
        if(text==null||text.length()>10000)return;
        runOnUiThread(()->{
            Intent send=new Intent(Intent.ACTION_SEND);send.setType("text/plain");send.putExtra(Intent.EXTRA_TEXT,text);startActivity(Intent.createChooser(send,"Compartilhar no Minelio plus"));
        });
    }
    /**
     * Written on the UI thread so that onShowCustomView and onUserLeaveHint read it in order with
     * other UI work.
     */
    @JavascriptInterface public void setPublishedVideo(boolean value){runOnUiThread(()->publishedVideo=value);}
    @JavascriptInterface public void openCastSettings(){
        runOnUiThread(()->{try{startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));}catch(Exception e){Toast.makeText(MainActivity.this,"Transmissão de tela não disponível neste aparelho",Toast.LENGTH_LONG).show();}});
    }
    @JavascriptInterface public void openOfficialChannel(String url,String title){
        // Only these two exact URLs open; the toolbar label is picked by whether the URL contains
        // "globoplay".
        if(!("https://globoplay.globo.com/agora-na-tv/".equals(url)||"https://sbt.com.br/ao-vivo".equals(url)))return;
        runOnUiThread(()->showOfficialBrowser(url,url.contains("globoplay")?"Globo":"SBT"));
    }
    @JavascriptInterface public void openYouTubeSite(){runOnUiThread(()->showYouTubeBrowser());}
    /**
     * A null source or one longer than 12000 characters is ignored. The launch time is recorded
     * and backgroundActive cleared before the player starts, and the position is clamped, so -3
     * becomes 0.
     */
    @JavascriptInterface public void playBackground(String src,String title,int position,String mode){
        if(src==null||src.length()>12000)return;
        runOnUiThread(()->{
            try{
                lastNativeLaunch=SystemClock.elapsedRealtime();backgroundActive=false;
                Intent intent=new Intent(MainActivity.this,PlaybackActivity.class);
                intent.putExtra("published",publishedVideo).putExtra("src",src).putExtra("title",title)
                    .putExtra("position",Math.max(0,position)).putExtra("mode",mode);
                startActivity(intent);
            }catch(Exception e){Toast.makeText(MainActivity.this,"Não foi possível abrir o player Android",Toast.LENGTH_LONG).show();}
        });
    }
    @JavascriptInterface public void updateBackground(String src,String title,int position,boolean active){
        runOnUiThread(()->{
            // The page reports its current playback here, and onUserLeaveHint reads these values
            // later.
            backgroundSource=src;backgroundTitle=title;backgroundPosition=Math.max(0,position);backgroundActive=active;
        });
    }
    @JavascriptInterface public void fetchIPTV(String template,String requestId){iptv.fetch(template,requestId);}
    /**
     * Without a theme argument, playback uses "black".
     */
    @JavascriptInterface public void playIPTV(String template,String channel){iptv.setTheme("black");iptv.play(template,channel);}
    @JavascriptInterface public void playIPTVThemed(String template,String channel,String theme){iptv.setTheme(theme);iptv.play(template,channel);}
    @JavascriptInterface public void playIPTVRelated(String template,String channel,String key,String list){
        // A null list or one longer than 400000 characters is dropped before reaching iptv.
        if(list==null||list.length()>400000)return;iptv.playRelated(template,channel,key,list);
    }
    @JavascriptInterface public void cancelIPTV(){iptv.cancelFetch();}
    @JavascriptInterface public void stopBackground(){runOnUiThread(()->stopService(new Intent(MainActivity.this,PlaybackService.class)));}
    @JavascriptInterface public void openYouTube(String id,int start){
        // The id must be exactly 11 allowed characters. start is clamped to 0 through 86400, so
        // 90000 becomes 86400 and -5 becomes 0.
        if(id==null||!id.matches("[A-Za-z0-9_-]{11}"))return;
        final int safeStart=Math.max(0,Math.min(86400,start));
        runOnUiThread(()->{
            Dialog dialog=new Dialog(MainActivity.this,android.R.style.Theme_Material_NoActionBar);
            LinearLayout layout=new LinearLayout(MainActivity.this);layout.setOrientation(LinearLayout.VERTICAL);layout.setBackgroundColor(0xFF101016);
            Button close=new Button(MainActivity.this),back=new Button(MainActivity.this),reload=new Button(MainActivity.this);
            layout.addView(YouTubeToolbar.create(MainActivity.this,close,back,reload));
            WebView browser=new WebView(MainActivity.this);youtubeBrowser=browser;
            WebSettings settings=browser.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);settings.setMediaPlaybackRequiresUserGesture(true);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            browser.setWebViewClient(new WebViewClient(){
                @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return keepYouTubeInside(view,request);}
            });
            browser.setWebChromeClient(new WebChromeClient(){
                // Dismissing the video dialog runs its listener, which tells the page the custom
                // view is hidden.
                Dialog full;@Override public void onHideCustomView(){if(full!=null){full.dismiss();full=null;}}
                @Override public void onShowCustomView(View view,CustomViewCallback callback){
                    full=new Dialog(MainActivity.this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);full.setContentView(view);full.setOnDismissListener(d->callback.onCustomViewHidden());full.show();
                }
            });
            layout.addView(browser,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
            dialog.setContentView(layout);
            dialog.setOnDismissListener(d->{browser.loadUrl("about:blank");browser.destroy();if(youtubeBrowser==browser)youtubeBrowser=null;});
            close.setOnClickListener(v->dialog.dismiss());
            // Back dismisses the whole dialog here instead of going back in history.
            back.setOnClickListener(v->dialog.dismiss());
            reload.setOnClickListener(v->browser.reload());
            dialog.show();dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
            // Only the checked id and the clamped start go into the markup, and the ampersands are
            // written as &amp; inside the attribute.
            String html="<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><meta name='referrer' content='strict-origin-when-cross-origin'></head><body style='margin:0;background:#101016;color:#eee;font-family:sans-serif'><iframe title='YouTube' style='width:100%;height:100vh;border:0;display:block' allow='autoplay;encrypted-media;picture-in-picture;fullscreen' allowfullscreen referrerpolicy='strict-origin-when-cross-origin' src='https://www.youtube.com/embed/"+id+"?playsinline=1&amp;rel=0&amp;start="+safeStart+"'></iframe></body></html>";
            // An https base URL built from the package name gives the page an https origin instead
            // of about:blank.
            browser.loadDataWithBaseURL("https://"+getPackageName()+"/",html,"text/html","UTF-8",null);
        });
    }
    @JavascriptInterface public void savePreferences(String json){
        // JSON longer than 2000000 characters is ignored. Otherwise it is held in backup until the
        // request code 41 result arrives, and the picker suggests a file name.
        if(json.length()>2000000)return;
        runOnUiThread(()->{backup=json;Intent save=new Intent(Intent.ACTION_CREATE_DOCUMENT);save.addCategory(Intent.CATEGORY_OPENABLE);save.setType("application/json");save.putExtra(Intent.EXTRA_TITLE,"Minelio plus-preferencias.json");try{startActivityForResult(save,41);}catch(Exception e){Toast.makeText(MainActivity.this,"Não foi possível abrir o seletor de arquivos",Toast.LENGTH_LONG).show();}});
    }
    }
}
