/*
 * Shows and toggles debug logging. Config.debugLogging decides the status card's icon and label
 * and which of two action buttons fills the button row. The start and stop handlers flip and save
 * that flag, animate the button swap, then repaint the status and broadcast a message-view
 * refresh. setup runs on create and again on each "SettingsDebugStatusChanged" broadcast, so a
 * flag change made elsewhere shows while this screen is open. Notification, message and
 * managed-config receivers live from resume to pause, and the status receiver lives from create to
 * destroy.
 */
package com.prilavio.vpsxprint.screens

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxFile
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivitySettingsDebuggingBinding
import com.prilavio.vpsxprint.screens.views.ButtonTouchAnimation
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity

class SettingsDebugActivity : MAMAppCompatActivity() {
    var activity: Activity? = null
    var activityName: String? = null
    var toolBar: Toolbar? = null
    var messageNotifyReceiver: BroadcastReceiver? = null
    var vxNotificationView: VxNotificationView? = null
    /**
     * Passes each intent to VxNotificationView.show along with the view kept from the previous
     * call, and stores the returned view so later calls and onMAMPause work on the same instance.
     */
    var notificationViewReceiver: BroadcastReceiver = object : MAMBroadcastReceiver() {
        override fun onMAMReceive(context: Context, intent: Intent) {
            vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView)
        }
    }
    var managedConfigReceiver: BroadcastReceiver? = null
    /**
     * Rebuilds the screen from the current Config so the status and buttons match a flag changed
     * outside this activity.
     */
    var debuggingUpdateReceiver: BroadcastReceiver = object : MAMBroadcastReceiver() {
        override fun onMAMReceive(context: Context, intent: Intent) {
            setup()
        }
    }
    private lateinit var binding: ActivitySettingsDebuggingBinding

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        binding = ActivitySettingsDebuggingBinding.inflate(layoutInflater)
        setContentView(binding.root);
        VxInitialize.initializeActivity(this)
        VxInitialize.initializeLayout(this)
        activity = this
        toolBar = VxInterface.setupToolbar(this, true)
        activityName = javaClass.simpleName
        setup()
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Paired with the unregister in onMAMDestroy; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering this action.
        this.registerReceiver(
            debuggingUpdateReceiver,
            IntentFilter("SettingsDebugStatusChanged"),
            Context.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onMAMDestroy() {
        super.onMAMDestroy()
        unregisterReceiver(debuggingUpdateReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Safe to call repeatedly: it only recolors the background in light mode, re-reads the status
     * and reattaches the same kind of touch listener.
     */
    fun setup() {
        val darkMode = VxInterface.isDarkMode(this);
        if (!darkMode) {
            binding.coordinatorLayout.setBackgroundColor(resources.getColor(R.color.cell, theme));
        }
        setupStatus()
        binding.createLogButton.setOnTouchListener(ButtonTouchAnimation())
    }

    private fun setupStatus() {
        // The cast assumes the status view's background is a GradientDrawable; any other drawable
        // throws ClassCastException. The icon set here is replaced by the branch below.
        if (!VxInterface.isDarkMode(this)) {
            (binding.statusView.background as GradientDrawable).setColor(
                ContextCompat.getColor(
                    this,
                    R.color.background_light_gray
                )
            );
            binding.statusViewImage.setImageResource(R.drawable.debug);
            binding.statusViewLabel.setTextColor(resources.getColor(R.color.black, theme));
            binding.statusView.invalidate();
        }
        if (Config.debugLogging) {
            binding.statusViewImage.setImageResource(R.drawable.debug_red);
            binding.statusViewLabel.text = getText(R.string.ActivelyDebugging);
            setupStop()
        } else {
            if (!VxInterface.isDarkMode(this)) {
                binding.statusViewImage.setImageResource(R.drawable.debug);
            } else {
                binding.statusViewImage.setImageResource(R.drawable.debug_white);
            }
            binding.statusViewLabel.text = getText(R.string.DebuggingOff);
            setupStart()
        }
    }

    /**
     * Re-adding start last places it after stop in the row, then gives it the row's width value,
     * which may be a constant such as MATCH_PARENT rather than pixels, while stop collapses to
     * zero width.
     */
    private fun setupStart() {
        binding.actionButtons.removeView(binding.startButton)
        binding.actionButtons.removeView(binding.stopButton)
        binding.actionButtons.addView(binding.stopButton)
        binding.actionButtons.addView(binding.startButton)
        binding.startButton.layoutParams.width = binding.actionButtons.layoutParams.width
        binding.stopButton.layoutParams.width = 0
    }

    /**
     * Mirror of setupStart: stop is placed last and takes the row width, and start collapses to
     * zero.
     */
    private fun setupStop() {
        binding.actionButtons.removeView(binding.stopButton)
        binding.actionButtons.removeView(binding.startButton)
        binding.actionButtons.addView(binding.startButton)
        binding.actionButtons.addView(binding.stopButton)
        binding.stopButton.layoutParams.width = binding.actionButtons.layoutParams.width
        binding.startButton.layoutParams.width = 0
    }

    /**
     * The flag is saved before the animation, so it is already off even if the animation never
     * ends. The tapped view's width is the target. For example, a 600 px stop button makes start
     * grow from its current width to 600 over 500 ms, after which stop is set to zero.
     */
    fun stopDebugging(view: View) {
        Config.debugLogging = false
        Config.save(this)

        binding.actionButtons.removeView(binding.startButton)
        binding.actionButtons.removeView(binding.stopButton)
        binding.actionButtons.addView(binding.stopButton)
        binding.actionButtons.addView(binding.startButton)
        // This block runs only from onAnimationEnd, so setupStatus and the refresh broadcast wait
        // until start has reached full width.
        this.animateWidth(binding.startButton, view.width) {
            binding.stopButton.layoutParams.width = 0
            setupStatus()
            sendBroadcast(
                Intent("com.prilavio.vpsxprint.intune.NOTIFY_REFRESH_MESSAGE_VIEW").setPackage(
                    this.packageName
                )
            );
        };
    }

    /**
     * Same steps as stopDebugging with the buttons swapped: stop grows to the tapped start
     * button's width, then start collapses and the status shows active debugging.
     */
    fun startDebugging(view: View) {
        Config.debugLogging = true
        Config.save(this)

        binding.actionButtons.removeView(binding.stopButton)
        binding.actionButtons.removeView(binding.startButton)
        binding.actionButtons.addView(binding.startButton)
        binding.actionButtons.addView(binding.stopButton)
        this.animateWidth(binding.stopButton, view.width, {
            binding.startButton.layoutParams.width = 0
            setupStatus()
            sendBroadcast(
                Intent("com.prilavio.vpsxprint.intune.NOTIFY_REFRESH_MESSAGE_VIEW").setPackage(
                    this.packageName
                )
            );
        });
    }

    /**
     * Animates from the view's current measured width to destWidth over 500 ms, writing each
     * integer step into the layout params. onEnd is optional and fires once at the end.
     */
    private fun animateWidth(view: View, destWidth: Int, onEnd: (() -> Unit)? = null) {
        val valueAnimator = ValueAnimator.ofInt(view.width, destWidth);
        valueAnimator.duration = 500;
        valueAnimator.addUpdateListener { animation ->
            val animatedValue: Int = animation.animatedValue as Int
            val params = view.layoutParams;
            params.width = animatedValue;
            // Assigning the params back requests a new layout. Changing the width field alone
            // would not redraw the view on each frame.
            view.layoutParams = params;
        }
        // Runs the completion callback once the width animation has finished
        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                onEnd?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        valueAnimator.start();
    }

    /**
     * Delegates log creation to VxFile with this activity as context.
     */
    fun createDebugLogFile(view: View) {
        VxFile.createDebugLogFile(this);
    }

    /**
     * The activity field is set in onMAMCreate, which runs before resume, so the !! below holds.
     */
    override fun onMAMResume() {
        super.onMAMResume()
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity)
        activity!!.registerReceiver(
            notificationViewReceiver,
            IntentFilter("VxNotificationView"),
            Context.RECEIVER_NOT_EXPORTED)
        VxInterface.processActivityOnResume(activity)
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity)
    }

    /**
     * Removes every receiver registered in onMAMResume so none outlives the foreground period,
     * then passes the notification view kept by notificationViewReceiver to the pause handling.
     */
    override fun onMAMPause() {
        super.onMAMPause()
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver)
        VxInterface.unregisterReceiver(activity, notificationViewReceiver)
        VxInterface.unregisterReceiver(activity, managedConfigReceiver);
        VxInterface.processActivityOnPause(this, vxNotificationView)
    }

    /**
     * Calls finish after the default back handling, and the toolbar's home button routes here too.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
