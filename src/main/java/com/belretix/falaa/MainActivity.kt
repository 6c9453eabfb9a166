/*
 * Runs the main screen: a fullscreen WebView showing one site section at a time, a navigation
 * drawer to switch sections, rate or share the app, and a banner advert. Each section load goes
 * through loadit, which hides the page behind a progress overlay until the page finishes loading.
 * It also installs a client that keeps all link clicks inside the same WebView and sends some
 * links to the home page. The network check only gates the first load in onCreate, and the advert
 * request runs asynchronously in parallel with it.
 */
package com.belretix.falaa

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView

/**
 * Registers itself as the drawer's listener, so every drawer selection arrives in
 * onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    //variables

    private var AppContext: Context? = null
    var appContent : WebView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window flags are set before setContentView, so the layout is inflated into a window
        // that is already fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);


        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        // The toggle ties the toolbar's drawer icon to the drawer, and syncState below makes the
        // icon match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        navigationView.setNavigationItemSelectedListener(this)

        //Initialize the progress bar to hidden
        var theprogressBars = findViewById<ConstraintLayout>(R.id.TheProgressBars)
        // The overlay starts hidden; loadit shows it and the page-finished callback hides it
        // again.
        theprogressBars.setVisibility(View.INVISIBLE)


        //Check if we have internet connection, if we do load the website
        if(isNetworkConnected(this)){
            // With no connection, only the dialog is shown and the WebView stays empty until a
            // drawer item is picked, since those loads skip this check.
            this.loadit(Config.BettingTipHome)
        }else{
            AlertDialog.Builder(this)
                .setTitle("No Internet Connection")
                .setMessage("Please check your internet connection and try again")
                .setPositiveButton(android.R.string.ok) { dialog, whichButton -> }
                .setIcon(android.R.drawable.ic_dialog_alert).show()
        }

        // The share item starts its chooser through this reference.
        this.AppContext = this

        //Initialize the banner advert not to show
        var advertHold = findViewById<ConstraintLayout>(R.id.advertholder)
        // The holder stays invisible unless the advert response sets show_advert to true.
        advertHold.setVisibility(View.INVISIBLE)


        var BannerAdvertImageView = findViewById<ImageView>(R.id.BannerAdvertImage)

        // The request completes after onCreate returns, so the banner can appear after the page
        // has started loading.
        AdNetwork.AdvertisingRequest(Config.BannerAdUrl, BannerAdvertImageView, this, advertHold)

    }


    /**
     * Back first closes an open drawer, then steps back through WebView history, and only finishes
     * the activity when neither applies.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            val BettingTipSiteWebView = findViewById<WebView>(R.id.BettingTipSiteWebView)
            if (BettingTipSiteWebView.canGoBack()) {
                BettingTipSiteWebView.goBack()
            } else {
                super.onBackPressed()
            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Every item closes the drawer and returns true, including rate and share, which leave the
     * current page in place.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle item selection

        when (item.itemId) {
            R.id.nav_head2head -> {
                this.loadit(Config.BettingTipH2H)
            }
            R.id.nav_fixtures -> {
                this.loadit(Config.BettingTipFixtures)
            }

            R.id.nav_leagues -> {
                this.loadit(Config.BettingTipLeagues)
            }

            R.id.nav_home -> {
                this.loadit(Config.BettingTipHome)
            }

            R.id.nav_rate -> {
                try {
                    // The market scheme opens the store app; if no app handles it, startActivity
                    // throws ActivityNotFoundException and the catch opens the same listing over
                    // http instead.
                    val uri = Uri.parse("market://details?id=" + getPackageName())
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(goToMarket)
                } catch (e: Exception) {
                    val uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(goToMarket)
                }
            }

            R.id.nav_share -> {
                // The store link goes both as a stream extra and as plain text, so receivers that
                // read only EXTRA_TEXT still get the link.
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Config.OnPlayStore))
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Get your game on!")
                shareIntent.putExtra(Intent.EXTRA_TEXT, Config.OnPlayStore)

                this.AppContext?.startActivity(Intent.createChooser(shareIntent, "Share This App"))

            }

        }
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }



    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun postAndroidMInternetCheck(connectivityManager: ConnectivityManager): Boolean {
        // Only Wi-Fi or cellular transports count as connected, so a device online only through
        // Ethernet is treated as offline here.
        val networkCapabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
    }

    fun isNetworkConnected(context : Context):Boolean{
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Devices on API 23 (M) or newer use the capabilities check; older ones fall back to the
        // NetworkInfo types.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  postAndroidMInternetCheck(connectivityManager) else preAndroidMInternetCheck(connectivityManager)
    }

    @Suppress("DEPRECATION")
    private fun preAndroidMInternetCheck(connectivityManager: ConnectivityManager):Boolean{
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // Same rule as the newer check: only a Wi-Fi or mobile active network counts.
        return networkInfo != null && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)
    }

    //Function to load the webview with new URL
    fun loadit(gotoThisUrl : String){
        // The WebView is hidden and the progress overlay shown until onPageFinished fires for the
        // new URL.
        val mywebview = findViewById<WebView>(R.id.BettingTipSiteWebView)
        mywebview.setVisibility(View.INVISIBLE)
        val theprogressBars = findViewById<ConstraintLayout>(R.id.TheProgressBars)
        theprogressBars.setVisibility(View.VISIBLE)


        val webSettings = mywebview.getSettings()

        webSettings.javaScriptEnabled = true
        webSettings.blockNetworkImage = false
        webSettings.loadsImagesAutomatically = true




        // A new client replaces the previous one on every load, and each one holds a reference to
        // this WebView and activity.
        mywebview.webViewClient = object : WebViewClient() {



            // This can fire several times for a redirect chain, each time hiding the overlay and
            // showing the page again.
            override fun onPageFinished(view: WebView, url: String) {
                val progressbar = findViewById<ConstraintLayout>(R.id.TheProgressBars)
                progressbar.setVisibility(View.INVISIBLE)
                mywebview.setVisibility(View.VISIBLE)

            }


            // Returning true after loading the URL ourselves keeps every clicked link inside this
            // WebView. The checks are case-insensitive substring matches, so a link such as a page
            // path ending in /404, or any URL holding those digits elsewhere, loads the home page
            // instead.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                //Send betway links and 404 pages back to the home page

                var validurl = url

                if (validurl != null) {
                    if(validurl.contains("betway", true) || (validurl.contains("404", true))){
                        validurl = Config.BettingTipHome
                    }

                }

                // With a null view nothing is loaded, yet true is still returned, so the
                // navigation is dropped.
                if (view != null) {
                    view.loadUrl(validurl)
                }
                return true

            }
        }

        //Load the URL in Webview
        mywebview.loadUrl(gotoThisUrl)

    }


    //Close the advert view
    public fun closeAdvert(view: View){
        // GONE, unlike the INVISIBLE set at startup, also frees the banner's space in the layout.
        var advertHold = findViewById<ConstraintLayout>(R.id.advertholder)
        advertHold.setVisibility(View.GONE)
    }



}
