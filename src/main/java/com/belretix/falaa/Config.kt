/*
 * Holds the fixed URLs and ids the screens use: the site section pages, the store listing, and the
 * banner advert endpoint.
 */
package com.belretix.falaa

class Config {
    companion object{
        /**
         * Each section URL ends in a slash and is passed as is to the main screen's WebView
         * loader.
         */
        const val BettingTipHome  = "https://www.tips-site.example/appfiles/"
        const val BettingTipFixtures  = "https://www.tips-site.example/appfiles/fixtures-odds/"
        const val BettingTipH2H  = "https://www.tips-site.example/appfiles/head-2-head/"
        const val BettingTipLeagues  = "https://www.tips-site.example/appfiles/leagues/"
        const val OnPlayStore = "https://play.google.com/store/apps/details?id=com.belretix.falaa"
        const val OneSignalId = "YOUR_ONESIGNAL_APP_ID"
        const val BannerAdUrl = "http://banner-server.example/api/Advert/GetAdG?App=YOUR_APP_ID&Event=YOUR_EVENT_ID"

    }
}
