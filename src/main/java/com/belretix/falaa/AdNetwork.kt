/*
 * Fetches a JSON advert description from a URL and shows or hides a banner image inside its holder
 * layout to match it. Volley queues the request from a background block, and its listener, run on
 * the main thread, sets visibility, loads the image with Glide and makes a tap open the advert's
 * link.
 */
package com.belretix.falaa

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import org.jetbrains.anko.doAsync

class AdNetwork : AppCompatActivity() {
    companion object {
        fun AdvertisingRequest(adverturltodisplay : String, advertviewtouse: View, context : Context, advertholder : ConstraintLayout){
            doAsync {
                // A new request queue is created on every call rather than shared.
                val queue = Volley.newRequestQueue(context)
                try {

                    // The passed view must be an ImageView, or this cast throws before any request
                    // is queued.
                    val advertviews = advertviewtouse as ImageView
                    val jsonRequest = JsonObjectRequest(Request.Method.GET,adverturltodisplay ,null,
                        Response.Listener { response ->

                            var clickUrl = response.get("click_url").toString()
                            var imgUrl = response.get("img_url").toString()

                           // The response needs click_url, img_url and show_advert, and
                           // show_advert must be a JSON boolean, since a string such as "true"
                           // fails this cast.
                           if(response.get("show_advert") as Boolean){

                                advertholder.setVisibility(View.VISIBLE)
                                advertviews.setVisibility(View.VISIBLE)

                                Glide.with(context).load(imgUrl).into(advertviews)

                                advertviews.setOnClickListener{
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl))
                                    context.startActivity(intent)
                                }
                        }else{
                                // When the advert is off, the holder keeps its space as a blank
                                // area while the image is removed from layout.
                                advertholder.setVisibility(View.INVISIBLE)
                                advertviews.setVisibility(View.GONE)
                        }

                        }, Response.ErrorListener { error ->
                            // Errors are ignored on purpose
                        })

                    queue.add(jsonRequest)

                } catch (e : Error) {

                    Toast.makeText(context, "OH NO! " + e , Toast.LENGTH_LONG).show()
                }
            }
        }
    }

}
