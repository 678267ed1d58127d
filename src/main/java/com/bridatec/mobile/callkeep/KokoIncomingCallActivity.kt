/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen and turn the
 * display on. onCreate sets up the lock-screen window, starts the ringtone and looping vibration,
 * then routes the intent by action: answer, reject, or draw the call screen. The screen is built
 * in code, and its colours follow the luminance of the theme's resolved background colour.
 * Answering stops the alert, waits for the keyguard to be dismissed on API 26+, hands the UUID to
 * KokoAndroidCallManager and KokoCallConnectionService, and opens the call activity. The ringtone
 * and vibrator fields are shared by startIncomingAlert and stopIncomingAlert, and stopping clears
 * both.
 */
package com.bridatec.mobile.callkeep

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bridatec.mobile.R

class KokoIncomingCallActivity : Activity() {
  /**
   * Kept so stopIncomingAlert can stop the sound it started. It is null before playback starts,
   * when getRingtone returned null, and after a stop.
   */
  private var ringtone: Ringtone? = null
  private var vibrator: Vibrator? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // Window features must be requested before any content is set, so this comes before
    // super.onCreate and setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    super.onCreate(savedInstanceState)
    actionBar?.hide()
    // The alert starts before the action is read, so an ANSWER or REJECT launch rings briefly
    // before that branch stops it. A launch with no UUID is also covered, because onDestroy stops
    // the alert.
    showOverLockScreen()
    startIncomingAlert()
    handleIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes getIntent return the newest launch. createIntent's
    // SINGLE_TOP and CLEAR_TOP flags route repeat launches here instead of creating a new
    // instance.
    setIntent(intent)
    handleIntent(intent)
  }

  private fun handleIntent(intent: Intent) {
    val uuid = intent.getStringExtra(EXTRA_CALL_UUID)
    // Without a UUID the call can't be answered or rejected, so the screen closes at once.
    if (uuid == null) {
      finish()
      return
    }

    val extras = intent.extras ?: Bundle()
    // A null or unrecognised action falls through to drawing the ringing screen.
    when (intent.action) {
      ACTION_ANSWER -> {
        answerAndOpenAfterUnlock(uuid, extras)
      }
      ACTION_REJECT -> {
        stopIncomingAlert()
        KokoCallConnectionService.reject(uuid)
        dismissWithoutOpeningApp()
      }
      else -> renderIncomingCall(uuid, extras)
    }
  }

  private fun renderIncomingCall(uuid: String, extras: Bundle) {
    val callerName = extras.getString(EXTRA_CALLER_NAME) ?: "Koko AI"
    val strings = localizedCallStrings()
    val darkMode = isSystemDarkMode()
    val screenBackground = systemBackgroundColor(darkMode)
    // Text and bar colours are chosen from the colour actually resolved, not from the night-mode
    // flag, so a theme that overrides the background is still matched.
    val backgroundIsDark = isDarkColor(screenBackground)
    val primaryText = if (backgroundIsDark) Color.WHITE else Color.rgb(17, 24, 39)
    val secondaryText = if (backgroundIsDark) Color.rgb(175, 179, 188) else Color.rgb(75, 85, 99)
    val avatarBackground = if (backgroundIsDark) Color.rgb(38, 41, 48) else Color.rgb(128, 150, 214)
    applySystemBars(backgroundIsDark, screenBackground)

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(32), dp(56), dp(32), dp(48))
      setBackgroundColor(screenBackground)
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT,
      )
    }

    val avatar = FrameLayout(this).apply {
      background = circularBackground(avatarBackground)
      clipToOutline = true
    }
    val avatarImage = ImageView(this).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      visibility = View.GONE
    }
    val avatarFallback = TextView(this).apply {
      // Uses the upper-cased first letter of the name, e.g. "alice" gives "A". An empty name gives
      // "K".
      text = callerName.firstOrNull()?.uppercaseChar()?.toString() ?: "K"
      gravity = Gravity.CENTER
      textSize = 40f
      typeface = Typeface.DEFAULT_BOLD
      setTextColor(Color.WHITE)
    }
    avatar.addView(avatarImage, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    // The letter is added after the image, so it draws on top. The image stays GONE until a bitmap
    // arrives.
    avatar.addView(avatarFallback, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    loadCallerAvatarAsync(extras.getString(EXTRA_CALLER_AVATAR_URL), avatarImage, avatarFallback)

    val name = TextView(this).apply {
      text = callerName
      setTextColor(primaryText)
      textSize = 38f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
      includeFontPadding = false
    }

    val status = TextView(this).apply {
      text = strings.status
      setTextColor(secondaryText)
      textSize = 18f
      gravity = Gravity.CENTER
    }

    val actions = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      setPadding(0, 0, 0, dp(18))
    }

    // Declining takes the same path as an ACTION_REJECT launch.
    val decline = buildCallAction(
      iconRes = R.drawable.koko_call_decline_icon,
      color = Color.rgb(235, 74, 78),
      accessibilityLabel = strings.declineAccessibilityLabel,
    ) {
      stopIncomingAlert()
      KokoCallConnectionService.reject(uuid)
      dismissWithoutOpeningApp()
    }
    val answer = buildCallAction(
      iconRes = R.drawable.koko_call_answer_icon,
      color = Color.rgb(34, 197, 94),
      accessibilityLabel = strings.answerAccessibilityLabel,
    ) {
      answerAndOpenAfterUnlock(uuid, extras)
    }
    actions.addView(decline, LinearLayout.LayoutParams(dp(CALL_ACTION_TOUCH_SIZE_DP), LinearLayout.LayoutParams.WRAP_CONTENT))
    // A 120dp by 1px empty view spaces the decline and answer buttons apart.
    actions.addView(View(this), LinearLayout.LayoutParams(dp(CALL_ACTION_SPACER_DP), 1))
    actions.addView(answer, LinearLayout.LayoutParams(dp(CALL_ACTION_TOUCH_SIZE_DP), LinearLayout.LayoutParams.WRAP_CONTENT))

    root.addView(avatar, LinearLayout.LayoutParams(dp(112), dp(112)).apply {
      topMargin = dp(112)
    })
    root.addView(name, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply {
      topMargin = dp(28)
    })
    root.addView(status, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply {
      topMargin = dp(12)
    })
    // A zero-height filler with weight 1 takes all spare height and pushes the action row to the
    // bottom.
    root.addView(LinearLayout(this), LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      0,
      1f,
    ))
    root.addView(actions, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ))

    setContentView(root)
  }

  /**
   * Stops sound and vibration on every way out, including the finish() calls in the answer paths.
   */
  override fun onDestroy() {
    stopIncomingAlert()
    super.onDestroy()
  }

  private fun buildCallAction(
    iconRes: Int,
    color: Int,
    accessibilityLabel: String,
    onPress: () -> Unit,
  ): LinearLayout {
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
    }
    val button = ImageView(this).apply {
      setImageResource(iconRes)
      setColorFilter(Color.WHITE)
      background = circularBackground(color)
      scaleType = ImageView.ScaleType.FIT_CENTER
      setPadding(dp(21), dp(21), dp(21), dp(21))
      contentDescription = accessibilityLabel
      setOnClickListener { onPress() }
    }
    column.contentDescription = accessibilityLabel
    // The 96dp-wide column is also clickable with the same label, so taps just outside the 82dp
    // circle still count.
    column.setOnClickListener { onPress() }
    column.addView(button, LinearLayout.LayoutParams(dp(82), dp(82)))
    return column
  }

  private fun loadCallerAvatarAsync(avatarUrl: String?, image: ImageView, fallback: TextView) {
    // A null or blank URL keeps the initial-letter fallback.
    if (avatarUrl.isNullOrBlank()) return
    // The bitmap is loaded off the main thread and the views are changed through runOnUiThread. A
    // null bitmap leaves the fallback showing.
    Thread {
      val bitmap = KokoAndroidCallManager.loadBitmap(avatarUrl)
      if (bitmap != null) {
        runOnUiThread {
          image.setImageBitmap(bitmap)
          image.visibility = View.VISIBLE
          fallback.visibility = View.GONE
        }
      }
    }.start()
  }

  private fun circularBackground(color: Int): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(color)
    }
  }

  private fun isSystemDarkMode(): Boolean {
    // uiMode packs several fields, so the night bits are masked out before comparing.
    return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES
  }

  private fun systemBackgroundColor(darkMode: Boolean): Int {
    val typedValue = TypedValue()
    // If the attribute resolves to a colour resource (resourceId is not 0), it is read through
    // ContextCompat. Otherwise data holds the colour itself. If the attribute can't be resolved,
    // plain black or white is used based on night mode.
    return if (theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)) {
      if (typedValue.resourceId != 0) {
        ContextCompat.getColor(this, typedValue.resourceId)
      } else {
        typedValue.data
      }
    } else if (darkMode) Color.BLACK else Color.WHITE
  }

  private fun isDarkColor(color: Int): Boolean {
    // This is the relative-luminance weighting of linear RGB. For example, grey rgb(128,128,128)
    // linearises to about 0.216 per channel, so its luminance is 0.216. That is below 0.5, so it
    // counts as dark.
    val luminance = 0.2126 * colorChannelToLinear(Color.red(color)) +
      0.7152 * colorChannelToLinear(Color.green(color)) +
      0.0722 * colorChannelToLinear(Color.blue(color))
    return luminance < 0.5
  }

  // Converts an sRGB channel to linear light for the relative luminance formula.
  private fun colorChannelToLinear(channel: Int): Double {
    // Channels at or below 0.03928 of full scale use the linear segment of the sRGB curve.
    // Brighter channels use the power curve.
    val value = channel / 255.0
    return if (value <= 0.03928) value / 12.92 else Math.pow((value + 0.055) / 1.055, 2.4)
  }

  private fun applySystemBars(backgroundIsDark: Boolean, backgroundColor: Int) {
    window.statusBarColor = backgroundColor
    window.navigationBarColor = backgroundColor
    // The current flags are read first and only the light-bar bits are toggled, so other system-UI
    // flags are kept.
    var visibility = window.decorView.systemUiVisibility
    visibility = if (backgroundIsDark) {
      visibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    } else {
      visibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
    // The light navigation-bar flag is only applied on API 26+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      visibility = if (backgroundIsDark) {
        visibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
      } else {
        visibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
      }
    }
    window.decorView.systemUiVisibility = visibility
  }

  private fun dp(value: Int): Int {
    // The result is truncated, not rounded. For example, at density 2.625, dp(21) = 55.125 becomes
    // 55px.
    return (value * resources.displayMetrics.density).toInt()
  }

  private fun startIncomingAlert() {
    try {
      val uri = incomingCallSoundUri()
      val tone = RingtoneManager.getRingtone(this, uri)
      // The ringtone usage is set before play() so the sound is routed as a ringtone.
      tone?.apply {
        audioAttributes = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      }
      tone?.play()
      ringtone = tone
    } catch (error: Exception) {
      Log.w(TAG, "Unable to play incoming call ringtone.", error)
    }

    try {
      vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A repeat index of 0 loops the waveform from its start until cancel() is called.
        vibrator?.vibrate(VibrationEffect.createWaveform(CALL_VIBRATION_PATTERN, 0))
      } else {
        @Suppress("DEPRECATION")
        vibrator?.vibrate(CALL_VIBRATION_PATTERN, 0)
      }
    } catch (error: Exception) {
      Log.w(TAG, "Unable to vibrate for incoming call.", error)
    }
  }

  /**
   * Each finally clears its field even if stopping throws. This makes repeated calls do nothing
   * and lets startIncomingAlert set up fresh objects later.
   */
  private fun stopIncomingAlert() {
    try {
      ringtone?.stop()
    } catch (error: Exception) {
      Log.w(TAG, "Unable to stop incoming call ringtone.", error)
    } finally {
      ringtone = null
    }
    try {
      vibrator?.cancel()
    } catch (error: Exception) {
      Log.w(TAG, "Unable to stop incoming call vibration.", error)
    } finally {
      vibrator = null
    }
  }

  private fun showOverLockScreen() {
    // On API 27+ the Activity methods are used. Older versions use the deprecated window flags
    // instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
  }

  private fun answerAndOpenAfterUnlock(uuid: String, extras: Bundle) {
    stopIncomingAlert()
    openAnsweredCallAfterKeyguardDismiss(uuid, extras)
  }

  private fun openAnsweredCallAfterKeyguardDismiss(uuid: String, extras: Bundle) {
    // The keyguard is only waited on for API 26+ when it is locked. Otherwise the call is answered
    // immediately.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
      if (keyguardManager != null && keyguardManager.isKeyguardLocked) {
        keyguardManager.requestDismissKeyguard(
          this,
          object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() {
              answerNativeCallAndOpen(uuid, extras)
            }

            // If the user backs out of unlocking, the call has not been answered. Ringing restarts
            // and the ringing screen is drawn (an ACTION_ANSWER launch never drew it), so the call
            // can be answered or declined again.
            override fun onDismissCancelled() {
              Log.i(TAG, "Keyguard dismiss cancelled for answered call.")
              startIncomingAlert()
              renderIncomingCall(uuid, extras)
            }

            // A dismiss error does not block the answer. The call is answered and the app opened
            // anyway.
            override fun onDismissError() {
              Log.w(TAG, "Keyguard dismiss failed for answered call; opening app directly.")
              answerNativeCallAndOpen(uuid, extras)
            }
          },
        )
        // While the keyguard is locked, the answer happens only inside one of the callbacks above.
        return
      }
    }

    answerNativeCallAndOpen(uuid, extras)
  }

  private fun answerNativeCallAndOpen(uuid: String, extras: Bundle) {
    // The hand-off is marked before answer() is called, so it is already recorded when the answer
    // runs.
    KokoAndroidCallManager.markForegroundAnswerHandoff(uuid)
    KokoCallConnectionService.answer(uuid)
    openAnsweredCallAndFinish(extras)
  }

  private fun openAnsweredCallAndFinish(extras: Bundle) {
    KokoAndroidCallManager.openCallActivity(
      this,
      extras.getString(EXTRA_SESSION_ID) ?: run {
        finish()
        return
      },
      extras.getString(EXTRA_CALL_ID) ?: "call_${System.currentTimeMillis()}",
      extras.getString(EXTRA_SOURCE) ?: "scheduled",
    )
    finish()
    // A zero-argument transition removes the exit animation, so the handoff looks instant.
    overridePendingTransition(0, 0)
  }

  private fun dismissWithoutOpeningApp() {
    // The task goes to the back and is then removed, so the call screen leaves no entry in
    // recents.
    moveTaskToBack(true)
    finishAndRemoveTask()
    overridePendingTransition(0, 0)
  }

  companion object {
    /**
     * A null action leaves the intent without an action, which makes handleIntent draw the ringing
     * screen. The UUID is put after the extras, so it overrides any UUID already in the bundle.
     * NEW_TASK allows launching from a non-Activity context.
     */
    fun createIntent(context: Context, uuid: String, extras: Bundle, action: String?): Intent {
      return Intent(context, KokoIncomingCallActivity::class.java).apply {
        if (action != null) {
          this.action = action
        }
        putExtras(extras)
        putExtra(EXTRA_CALL_UUID, uuid)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      }
    }
  }
}
