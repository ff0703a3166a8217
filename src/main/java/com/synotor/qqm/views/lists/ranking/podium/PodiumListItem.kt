/*
 * Fills one weekly podium row from a PodiumItem. It binds the child views once, writes the week
 * label, and shows or hides the reward views depending on whether the item is the current week. It
 * then writes each place's name, points and image into its slots and toggles the premium badges.
 * `user` is lateinit and is assigned only in setListItem, so reading it before the first call
 * throws.
 */
package com.synotor.qqm.views.lists.ranking.podium

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ItemRankingPodiumFirstWeekBinding

import pt.synotor.api.nodes.podium.PodiumItem

class PodiumListItem(context: Context, attrs: AttributeSet):LinearLayout(context, attrs) {
    lateinit var user: PodiumItem
        internal set

    var binding: ItemRankingPodiumFirstWeekBinding? = null


    @SuppressLint("SetTextI18n")
    fun setListItem(c: PodiumItem){


        // The binding is created on the first call and reused on later calls, so repeated calls on
        // the same view do not bind again.
        if(null == binding)
            binding = ItemRankingPodiumFirstWeekBinding.bind(this)

        this.user = c

        // When number is null, the week label keeps whatever text it already had.
        user.number?.let {
            val week = it.toLong()

            // For any week other than -1, the label is the localized week string, a space and the
            // number; week 12 gives that string followed by " 12".
            binding?.podiumWeekTextView?.let {
                // -1 marks the current week
                if(week == -1L)
                    it.text = R.string.thisWeek.localize()
                else
                    it.text = R.string.week.localize() + " " + week
            }
        }

        // Only the current week (-1) shows the three buttons and gold views. The else branch hides
        // the gold views but leaves the buttons' visibility unchanged.
        if(user.number == -1L)
        {
            binding?.buttonPodiumSecond?.visibility = View.VISIBLE
            binding?.buttonPodiumFirst?.visibility = View.VISIBLE
            binding?.buttonPodiumThird?.visibility = View.VISIBLE


            binding?.firstUserExtraGoldTextView?.visibility = View.VISIBLE
            binding?.secondUserExtraGoldTextView?.visibility = View.VISIBLE
            binding?.thirdUserExtraGoldTextView?.visibility = View.VISIBLE

            binding?.firstGoldImageView?.visibility = View.VISIBLE
            binding?.secondGoldImageView?.visibility = View.VISIBLE
            binding?.thirdGoldImageView?.visibility = View.VISIBLE

        }
        else
        {
            binding?.firstUserExtraGoldTextView?.visibility = View.GONE
            binding?.secondUserExtraGoldTextView?.visibility = View.GONE
            binding?.thirdUserExtraGoldTextView?.visibility = View.GONE

            binding?.firstGoldImageView?.visibility = View.GONE
            binding?.secondGoldImageView?.visibility = View.GONE
            binding?.thirdGoldImageView?.visibility = View.GONE
        }




        // A null place leaves that slot's name, points and image as they were.
        c.firstPlace?.apply {
            setSelfToView(context, binding?.firstUserNameTextview, binding?.firstUserPointsTextview, binding?.firstUserImageView)
        }

        c.secondPlace?.apply {
            setSelfToView(context, binding?.secondUserNameTextview, binding?.secondUserPointsTextview, binding?.secondUserImageView)
        }

        c.thirdPlace?.apply {
            setSelfToView(context, binding?.thirdUserNameTextview, binding?.thirdUserPointsTextview, binding?.thirdUserImageView)
        }


        // A badge shows only when isVip() returns exactly "yes". INVISIBLE keeps the badge's
        // layout space.
        binding?.firstUserPremiumBadgeImageView?.visibility = if(c.firstPlace?.isVip() == "yes") View.VISIBLE else View.INVISIBLE

        binding?.secondUserPremiumBadgeImageView?.visibility = if(c.secondPlace?.isVip() == "yes") View.VISIBLE else View.INVISIBLE

        binding?.thirdUserPremiumBadgeImageView?.visibility = if(c.thirdPlace?.isVip() == "yes") View.VISIBLE else View.INVISIBLE


        // Fixed bonus amounts for first, second and third place. Their texts are written on every
        // call, even when those views are hidden.
        val firstExtra = 300L
        val secondExtra = 150L
        val thirdExtra = 75L

        binding?.firstUserExtraGoldTextView?.text = "+" + firstExtra.formatNumber()
        binding?.secondUserExtraGoldTextView?.text = "+" + secondExtra.formatNumber()
        binding?.thirdUserExtraGoldTextView?.text = "+" + thirdExtra.formatNumber()


    }
}
