/*
 * Hosts an image-annotation editor. It takes an image Uri from the launching intent, decodes it,
 * scales it to fit the screen and hands it to an AnnotateView, while a Palette is built from it on
 * a background thread. A horizontal toolbar and a tool popup emit their clicks as Rx streams into
 * consumer objects, which call back into activateTool, selectTool and updateToolPopup; tools that
 * need premium open an upgrade carousel dialog instead. Save and share first check storage
 * permission, render the view to a bitmap, write it on an io thread into the public pictures
 * folder and register it with MediaStore. Billing results set isPremium, which is pushed into the
 * toolbar and both annotate views, and every subscription is held in one CompositeSubscription
 * that onDestroy clears.
 */
package com.quavaria.image.features.annoimage

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.graphics.Palette
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.support.v7.widget.ListPopupWindow
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.quavaria.image.R
import com.quavaria.image.core.*
import com.quavaria.image.features.about.AboutActivity
import com.quavaria.image.features.annoimage.adapter.ColorPickerAdapter
import com.quavaria.image.features.annoimage.adapter.ToolbarAdapter
import com.github.stkent.amplify.prompt.DefaultLayoutPromptView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.rd.PageIndicatorView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import app.analytics.AnalyticsEventFactory
import app.analytics.AnalyticsEventRelay
import app.billing.BillingClientWrapper
import app.billing.ScreenSource
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.inject.Inject

/**
 * Serves as the AnnotateCallback for its views and the BillingListener for BillingClientWrapper.
 * Many fields are internal so that the listener and consumer objects built with this activity can
 * read and update them.
 */
class AnnotateImageActivity : AppCompatActivity(), AnnotateCallback, BillingClientWrapper.BillingListener {
  private val tag = "AnnotateImageActivity"
  private val imageMimePrefix = "image/"
  /**
   * Request codes given to requestPermissions; onRequestPermissionsResult compares against them to
   * decide whether the granted permission resumes a share or a save.
   */
  private val requestShare = 111
  private val requestSave = 222
  /**
   * Random per instance unless handleIncomingIntent finds a "session_id" extra. It is sent with
   * the duration and time-to-save events and passed into both AnnotateView setups.
   */
  private var sessionId: String = UUID.randomUUID().toString()
  /**
   * Maps each top-level tool to the sub tool last chosen under it. linkedMapOf keeps insertion
   * order, which is the order handed to ToolbarAdapter. setCurrentTool overwrites a value when a
   * sub tool is picked, so selectTool later resolves the parent to that sub tool.
   */
  private var toolTypeMap = linkedMapOf(
      ToolType.TEXT to ToolType.TEXT,
      ToolType.DRAW to ToolType.DRAW_PEN,
      ToolType.SHAPE to ToolType.SHAPE_ARROW,
      ToolType.SHOWCASE to ToolType.SHOWCASE_CIRCLE,
      ToolType.MAGNIFY to ToolType.MAGNIFY_CIRCLE,
      ToolType.HIDE to ToolType.HIDE_RECTANGLE,
      ToolType.CROP to ToolType.CROP)
  private val disposables = CompositeSubscription()
  /**
   * -1 means no price is known yet; both tracking methods send nothing while it stays -1.
   */
  internal var billingPrice = -1L
  internal var selectedColor = Color.parseColor("#FFF44336")
  /**
   * Empty until initRemoteConfig reads "premium_sku_id". It is used for the SKU query, the
   * purchase flow, matching purchases and the About screen extra.
   */
  internal var premiumSkuId = ""
  /**
   * compressFormat and fileExtension are always set together from the source image's extension in
   * loadImage.
   */
  private var compressFormat = CompressFormat.PNG
  private var fileExtension = ".png"
  /**
   * Width and height of the decoded bitmap before screen scaling; writeBitmapToFile letterboxes
   * the saved output back to these dimensions.
   */
  private var imageSize = Pair(0, 0)
  internal var imageUri: Uri = Uri.EMPTY
  internal var backgroundLayout: ConstraintLayout? = null
  internal var annotateView: AnnotateView? = null
  private var colorPickerRecycler: RecyclerView? = null
  private var colorPickerAdapter: ColorPickerAdapter? = null
  private var colorPickerLayoutManager: RecyclerView.LayoutManager? = null
  internal var promptView: DefaultLayoutPromptView? = null
  internal var menu: Menu? = null
  internal var toolPopup: ListPopupWindow? = null
  internal var toolsAdapter: ToolPopupAdapter? = null
  private var toolSelectionObservable: Observable<Pair<ToolType?, Int>>? = null
  private var currentTool: ToolType? = null
  internal var palette: Palette? = null
  private var alertBuilder: AlertDialog.Builder? = null
  private var dialog: AlertDialog? = null
  internal var upgradePopup: ToolCarousel? = null
  private var upgradeAnnotateView: AnnotateView? = null
  internal var accentColor = 0
  internal var primaryColor = 0

  @Inject
  lateinit var displayMetrics: DisplayMetrics
  @Inject
  lateinit var analytics: AnalyticsEventRelay
  @Inject
  lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

  internal var isPremium = false
  private var billingHelper: BillingClientWrapper? = null
  internal var billingCurrency: Currency? = null
  private var startTime: Long = 0
  /**
   * Null until the first save or share, so the time-to-save event is sent at most once per
   * activity.
   */
  private var elapsedTime: Long? = null

  private var toolbarRecycler: RecyclerView? = null
  internal var toolbarAdapter: ToolbarAdapter? = null
  private var toolbarLayoutManager: RecyclerView.LayoutManager? = null

  /**
   * Injection must come before handleIncomingIntent, because initEditor already uses
   * displayMetrics, analytics and firebaseRemoteConfig.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_annotate_image)
    AnnotateApplication.getGraph().inject(this)
    handleIncomingIntent()
    initPromptView()
    startTime = SystemClock.elapsedRealtime()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    this.menu = menu
    val inflater = menuInflater
    inflater.inflate(R.menu.annotate_action_bar, menu)
    // Keeps the color-picker icon in the current selectedColor whenever the menu is rebuilt.
    tintMenuIcon(menu, R.id.action_color_picker, selectedColor)
    return true
  }

  /**
   * Sends the session duration, then dismisses the popup and clears all subscriptions so that no
   * consumer calls back into a destroyed activity. It then releases billing, views and the
   * carousel and drops the references.
   */
  override fun onDestroy() {
    super.onDestroy()
    val elapsedTimeMillis = SystemClock.elapsedRealtime() - this.startTime
    analytics.send(AnalyticsEventFactory.annotationSessionDuration(this.sessionId, elapsedTimeMillis, this.isPremium))
    toolPopup?.dismiss()
    disposables.clear()
    billingHelper?.release()
    annotateView?.release()
    toolsAdapter?.detachContext()
    upgradeAnnotateView?.release()
    upgradePopup?.release()
    annotateView = null
    upgradeAnnotateView = null
    alertBuilder = null
    dialog = null
    toolPopup = null
    currentTool = null
    billingHelper = null
    toolsAdapter = null
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // Only the first result is checked because each request asks for the single
    // WRITE_EXTERNAL_STORAGE permission; an empty array is treated as a denial.
    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      if (requestCode == requestShare) {
        shareImage()
      } else if (requestCode == requestSave) {
        saveImage()
      }
    } else {
      Toast.makeText(this@AnnotateImageActivity, getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show()
    }
  }

  /**
   * Relies on primaryColor and accentColor already being read, which initEditor does first.
   * isPremium is false at this point and is corrected later by onPurchasesUpdated through
   * setToolsEnabled.
   */
  fun initToolbar() {
    toolbarRecycler = findViewById(R.id.annotation_toolbar_recycler_view) as RecyclerView?
    toolbarRecycler?.setHasFixedSize(true)
    (toolbarRecycler?.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(false)
    toolbarLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    toolbarAdapter = ToolbarAdapter(this.toolTypeMap, primaryColor to accentColor, isPremium)
    toolbarRecycler?.layoutManager = toolbarLayoutManager
    toolbarRecycler?.adapter = toolbarAdapter
    // Toolbar clicks are delivered to ToolSelectionConsumer on the main thread; errors go to
    // ToolbarErrorLogger.
    disposables.add(toolbarAdapter?.clickObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe(ToolSelectionConsumer(this), ToolbarErrorLogger)
    )
    // The popup adapter shares this toolTypeMap and starts with no icons; updateToolPopup fills it
    // before each show.
    toolPopup = ListPopupWindow(this@AnnotateImageActivity)
    toolsAdapter = ToolPopupAdapter(this, emptyList(), toolTypeMap)
    toolPopup?.setAdapter(toolsAdapter)
    toolSelectionObservable = toolsAdapter?.observeToolSelected()
    disposables.add(
        toolSelectionObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe(ToolPickConsumer(this), ToolPickErrorLogger))
  }

  /**
   * Builds the upgrade dialog once and keeps it in dialog. alertBuilder is a separate builder that
   * showExitPrompt reuses. The custom titleView is handed to ToolCarousel together with the page
   * views and buttons, so the carousel can change the title as the pages turn.
   */
  fun initUpgradePopup() {
    val context = ContextThemeWrapper(this, R.style.AlertDialogCustom)
    alertBuilder = AlertDialog.Builder(context)
    val toolNamesList = getResources().getStringArray(R.array.upgrade_prompt_tools)
    val toolDescriptionList = getResources().getStringArray(R.array.upgrade_prompt_tool_descriptions)
    val inflater = LayoutInflater.from(this)
    val dialogView = inflater.inflate(R.layout.layout_upgrade_popup, null)
    // Every view lookup is nullable; ToolCarousel receives whatever was found.
    upgradeAnnotateView = dialogView?.findViewById(R.id.upgradeAnnotateView) as AnnotateView?
    val pageIndicatorView = dialogView?.findViewById(R.id.pageIndicator) as PageIndicatorView?
    val leftButton = dialogView?.findViewById(R.id.leftButton) as ImageButton?
    val rightButton = dialogView?.findViewById(R.id.rightButton) as ImageButton?
    val textView = dialogView?.findViewById(R.id.toolName) as TextView?
    val titleView = TextView(this@AnnotateImageActivity)
    val textSize = getResources().getDimension(R.dimen.upgrade_popup_custom_title_text_size)
    if (pageIndicatorView != null) {
      pageIndicatorView.setRadius(pageIndicatorView.resources.
          getDimension(R.dimen.upgrade_popup_page_indicator_radius))
    }
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    titleView.gravity = Gravity.CENTER_HORIZONTAL
    titleView.setTextColor(Color.BLACK)
    // The value from pxToDp(24) is used as the padding on all four sides of the title.
    val padding = pxToDp(24)
    titleView.setPadding(padding, padding, padding, padding)
    val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AlertDialogCustom))
    builder.setView(dialogView)
    builder.setCustomTitle(titleView)
    builder.setPositiveButton(getString(R.string.upgrade_prompt), UpgradeClickListener(this))
    builder.setNegativeButton(getString(R.string.exit_prompt_cancel), UpgradeCancelClickListener)
    // UpgradeDialogDismissListener receives the activity, so it runs with access to its state when
    // the dialog closes by any path.
    builder.setOnDismissListener(UpgradeDialogDismissListener(this))
    dialog = builder.create()
    upgradePopup = ToolCarousel(upgradeAnnotateView, titleView, pageIndicatorView, textView, toolNamesList, toolDescriptionList, leftButton, rightButton)
  }

  fun showColorPicker() {
    colorPickerRecycler?.visibility = View.VISIBLE
  }

  fun hideColorPicker() {
    colorPickerRecycler?.visibility = View.GONE
  }

  /**
   * Drops both dialog references and then finishes the activity, letting any exit transition run
   * first.
   */
  fun clearDialogReferences() {
    alertBuilder = null
    this.dialog = null
    ActivityCompat.finishAfterTransition(this)
  }

  /**
   * Order matters here. The views and colors come first because initToolbar reads the colors.
   * initUpgradePopup must run before setupCanvas, which fills upgradeAnnotateView and refreshes
   * upgradePopup. loadImage needs annotateView, which is looked up at the top.
   */
  private fun initEditor(imageUri: Uri) {
    annotateView = findViewById(R.id.annotate_view) as AnnotateView?
    backgroundLayout = findViewById(R.id.annotation_view_background) as ConstraintLayout?
    accentColor = resources.getColor(R.color.colorAccent)
    primaryColor = resources.getColor(R.color.colorPrimary)
    val actionBar = this.supportActionBar
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false)
      actionBar.setDisplayShowTitleEnabled(true)
    }
    initToolbar()
    initBilling()
    initColorPicker()
    initUpgradePopup()
    initRemoteConfig()
    loadImage(imageUri)
    setupCanvas()
  }

  /**
   * Also called after cropping with fromCrop true, which replaces imageUri and the output format
   * with the cropped image's.
   */
  private fun loadImage(imageUri: Uri, fromCrop: Boolean = false) {
    this.imageUri = imageUri
    val extension = getFileExtension(imageUri, this)?.toLowerCase()
    compressFormat = toCompressFormat(extension)
    fileExtension = toFileExtension(extension)
    val maxWidth = displayMetrics.widthPixels
    // Height available to the image is the screen height minus the status bar, the tools bar and
    // the action bar. For example, 1920 - 72 - 144 - 168 = 1536 pixels; the dimension is truncated
    // by toInt.
    val maxHeight = displayMetrics.heightPixels - getStatusBarHeight(this) -
        resources.getDimension(R.dimen.tools_bar_height).toInt() - getActionBarHeight(this)
    var bitmap: Bitmap? = null
    try {
      bitmap = decodeSampledBitmapFromUri(contentResolver, imageUri, maxWidth, maxHeight)
      // If rotateBitmap throws, bitmap still holds the decoded, unrotated image, and the finally
      // block sets that one up.
      bitmap = rotateBitmap(getImageOrientation(imageUri, this), bitmap)
    } catch (e: Exception) {
      Timber.e(e)
    } finally {
      if (bitmap != null) {
        // The size is recorded before scaling, so the saved file keeps the decoded resolution
        // rather than the on-screen one.
        imageSize = Pair(bitmap.width, bitmap.height)
        val scaledBitmap = scaleBitmapToFit(bitmap, maxWidth, maxHeight)
        annotateView?.setup(displayMetrics, scaledBitmap, analytics, sessionId, false, isPremium, fromCrop)
        generatePalette(scaledBitmap)
      } else {
        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show()
      }
    }
  }

  /**
   * The crop result comes back in onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
   */
  internal fun startCrop(uri: Uri) {
    CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(this)
  }

  private fun paletteObservable(scaledBitmap: Bitmap): Observable<Palette> {
    // defer delays Palette.generate until subscription, so it runs on the computation scheduler
    // chosen in generatePalette and not on the calling thread.
    return Observable.defer {
      Observable.just(Palette.from(scaledBitmap).generate())
    }
  }

  private fun generatePalette(bitmap: Bitmap) {
    val paletteUpdates = paletteObservable(bitmap).subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
    // ThemeApplier receives the palette on the main thread; the subscription is kept so that
    // onDestroy can cancel a palette still in progress.
    val subscription = paletteUpdates.subscribe(ThemeApplier(this@AnnotateImageActivity), PaletteErrorLogger)
    disposables.add(subscription)
  }


  fun trackToolUsage(toolType: ToolType) {
    // Sends a checkout event only when both the currency and the price are known; otherwise it
    // returns silently.
    val currencyCopy = billingCurrency ?: return
    if (this.billingPrice != -1L) {
      val priceDecimal = BigDecimal.valueOf(billingPrice)
      analytics.send(AnalyticsEventFactory.checkout(priceDecimal, currencyCopy, toolType.name, ScreenSource.EDITOR.name))
    }
  }

  private fun trackToolPurchase(tool: ToolType) {
    val currencyCopy = billingCurrency ?: return
    if (this.billingPrice != -1L) {
      val priceDecimal = BigDecimal.valueOf(billingPrice)
      analytics.send(
          AnalyticsEventFactory.purchase(priceDecimal, currencyCopy, premiumSkuId, tool.name, ScreenSource.EDITOR.name))
    }
  }

  /**
   * The current tool is finished before the view is captured. If annotateView is null, only the
   * analytics event is sent.
   */
  private fun shareImage() {
    analytics.send(AnalyticsEventFactory.shareImage(isPremium))
    annotateView?.finishCurrentTool()
    val bitmap = annotateView?.let { createBitmapFromView(it) }
    if (bitmap != null) {
      // File writing happens in ShareIntentCallable on the io scheduler; ShareIntentConsumer gets
      // the result on the main thread, and any failure goes to ShareErrorLogger.
      val subscription = Observable.fromCallable(ShareIntentCallable(this@AnnotateImageActivity, bitmap))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(ShareIntentConsumer(this@AnnotateImageActivity, bitmap), ShareErrorLogger)
      disposables.add(subscription)
    }
  }

  /**
   * Must run off the main thread because it writes a file. An exception from writeBitmapToFile
   * propagates to the caller, and the stream's MIME type matches the format the image was saved
   * in.
   */
  internal fun buildShareIntent(bitmap: Bitmap): Intent {
    ensureNotMainThread()
    val contentUri = writeBitmapToFile(bitmap)
    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.type = toMimeType(compressFormat)
    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
    return shareIntent
  }

  private fun recordElapsedTime() {
    if (this.elapsedTime == null) {
      val elapsedTimeMillis = SystemClock.elapsedRealtime() - this.startTime
      elapsedTime = elapsedTimeMillis
      analytics.send(
          AnalyticsEventFactory.timeToSaveOrShareAnnotation(this.sessionId, elapsedTimeMillis, this.isPremium))
    }
  }

  /**
   * The Uri from captureImageUri first triggers the saved toast, then RatingPromptDelayFunction
   * maps it to a further stream whose items reach RatingPromptConsumer on the main thread.
   */
  private fun saveImage() {
    analytics.send(AnalyticsEventFactory.imageSaved(isPremium))
    disposables.add(captureImageUri()
        .toObservable()
        .doOnNext(ImageSavedToaster(this))
        .flatMap(RatingPromptDelayFunction(this))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(RatingPromptConsumer(this), SaveErrorLogger)
    )
  }

  /**
   * If there is no view to capture, it emits Uri.EMPTY, which still flows through the rest of
   * saveImage's chain.
   */
  private fun captureImageUri(): Single<Uri> {
    annotateView?.finishCurrentTool()
    val bitmap = annotateView?.let { createBitmapFromView(it) }
    if (bitmap != null) {
      return Single.fromCallable(SaveBitmapCallable(this, bitmap))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
    }
    return Single.just(Uri.EMPTY)
  }

  /**
   * Must be called off the main thread. When external storage is not mounted, it shows the toast
   * on the UI thread and then throws, so the caller's error path runs.
   */
  fun writeBitmapToFile(bitmap: Bitmap): Uri {
    ensureNotMainThread()
    if (!isExternalStorageMounted()) {
      val message = resources.getString(R.string.permission_denied)
      runOnUiThread { Toast.makeText(this@AnnotateImageActivity, message, Toast.LENGTH_LONG).show() }
      throw Exception(message)
    } else {
      val imagesDir = Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_PICTURES)
      val myDir = File(imagesDir, resources.getString(R.string.app_name))
      if (!myDir.exists()) {
        // The folder is created only once; mkdir makes a single level under the pictures
        // directory.
        myDir.mkdir()
      }
      // The file name is the local time down to the second, in the default locale, followed by the
      // extension chosen in loadImage.
      val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
      val imageName = timeStamp + fileExtension
      val file = File(myDir, imageName)
      try {
        val fos = FileOutputStream(file)
        val letterboxedBitmap = createLetterboxedBitmap(bitmap, imageSize.first, imageSize.second)
        // The bitmap is letterboxed to the recorded imageSize before compressing. Quality 100
        // matters only for the lossy formats; PNG ignores it.
        letterboxedBitmap.compress(compressFormat, 100, fos)
        fos.flush()
        fos.close()
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE,
            resources.getString(R.string.share_image_title))
        values.put("mime_type", toMimeType(compressFormat))
        values.put("_data", file.absolutePath)
        // The row points MediaStore at the written file path, and the returned content Uri is what
        // share and save pass on.
        return this.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
      } catch (e: Exception) {
        throw e
      }
    }
  }

  private fun initColorPicker() {
    colorPickerRecycler = findViewById(R.id.recycler_view_color_picker) as RecyclerView?
    colorPickerRecycler?.setHasFixedSize(true)
    colorPickerLayoutManager = LinearLayoutManager(
        this@AnnotateImageActivity, LinearLayoutManager.HORIZONTAL, false)
    // The same color array goes to the adapter and to ColorPickerConsumer, so a click can be
    // mapped to its color.
    val colors = getResources().getIntArray(R.array.color_picker_colors)
    colorPickerAdapter = ColorPickerAdapter(colors)
    colorPickerRecycler?.layoutManager = colorPickerLayoutManager
    colorPickerRecycler?.adapter = colorPickerAdapter
    disposables.add(colorPickerAdapter?.clickObservable
        ?.observeOn(AndroidSchedulers.mainThread())
        ?.subscribe(ColorPickerConsumer(this, colors), ErrorLoggerAndHideProgress(this))
    )
  }

  private fun initPromptView() {
    promptView = findViewById(R.id.prompt_view) as DefaultLayoutPromptView?
  }

  private fun initBilling() {
    // The activity is both the context and the listener, so onBillingSetupFinished and
    // onPurchasesUpdated are called back here.
    this.billingHelper = BillingClientWrapper(this, this)
  }

  private fun initRemoteConfig() {
    val configSettings = FirebaseRemoteConfigSettings.Builder()
        .setDeveloperModeEnabled(false)
        .build()
    firebaseRemoteConfig.setConfigSettings(configSettings)
    // Defaults are set before getString, so premiumSkuId has a value right away even before any
    // fetch completes.
    firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)
    premiumSkuId = firebaseRemoteConfig.getString("premium_sku_id")
    val cacheExpiration = 43200L
    // Developer mode was just turned off, so the fetch uses cacheExpiration rather than 0.
    // RemoteConfigFetchListener handles the result.
    firebaseRemoteConfig.fetch(if (firebaseRemoteConfig.info.configSettings.isDeveloperModeEnabled) 0 else cacheExpiration)
        .addOnCompleteListener(RemoteConfigFetchListener(this@AnnotateImageActivity))
  }

  /**
   * Fills the upgrade dialog's preview canvas with a bundled sample image.
   */
  private fun setupCanvas() {
    val maxWidth = displayMetrics.widthPixels
    val maxHeight = displayMetrics.heightPixels
    // Limits the sample to the full screen width and half the screen height; a 1080x1920 screen
    // gives a bound of 1080x960.
    val reqHeight = (maxHeight * 0.5).toInt()
    val bitmap = scaleBitmapToFit(
        decodeSampledBitmapFromResource(this.resources, R.drawable.trial_image_with_text, maxWidth, reqHeight),
        maxWidth, reqHeight)
    upgradeAnnotateView?.setup(displayMetrics, bitmap, analytics, sessionId, true, isPremium)
    upgradePopup?.refresh()
  }

  override fun onBillingSetupFinished() {
    // Asks for in-app details of the single premium SKU; BillingSkuListener receives the answer.
    billingHelper?.querySkuDetails(BillingClient.SkuType.INAPP, listOf(premiumSkuId), BillingSkuListener(this))
  }

  /**
   * The anchor and icon list are set before show, so the popup opens under the pressed button with
   * that button's sub tools.
   */
  fun updateToolPopup(buttonView: View, iconIds: List<Pair<ToolType?, Int>>) {
    toolPopup?.anchorView = buttonView
    toolsAdapter?.setIconIds(iconIds)
    toolsAdapter?.notifyDataSetChanged()
    toolPopup?.show()
  }

  /**
   * Picks the sub tool whose page the upgrade carousel opens for a locked parent tool; any other
   * tool falls back to SHOWCASE_CIRCLE.
   */
  private fun mapToSubTool(tool: ToolType): ToolType {
    return when (tool) {
      ToolType.SHOWCASE -> ToolType.SHOWCASE_CIRCLE
      ToolType.MAGNIFY -> ToolType.MAGNIFY_CIRCLE
      ToolType.HIDE -> ToolType.HIDE_RECTANGLE
      else -> ToolType.SHOWCASE_CIRCLE
    }
  }

  /**
   * For a sub tool, it remembers the choice under its parent and records the parent as current. A
   * top-level tool, or null, is stored as it is.
   */
  fun setCurrentTool(tool: ToolType?) {
    val parent = tool?.parent
    if (parent != null) {
      this.toolTypeMap[parent] = tool
      currentTool = tool.parent
    } else {
      currentTool = tool
    }
  }

  private fun selectTool(tool: ToolType) {
    // Resolves a top-level tool to its remembered sub tool. The cast throws if the tool is not a
    // key of toolTypeMap.
    val actualTool = this.toolTypeMap[tool] as ToolType
    // The previous tool is removed before the new one starts, so only one active tool exists on
    // the view.
    annotateView?.removeLastTool()
    setAnnotateTool(actualTool)
    setCurrentTool(actualTool)
  }

  internal fun purchaseTool(tool: ToolType) {
    // Starts the purchase flow, then logs the purchase event. The purchase result arrives later in
    // onPurchasesUpdated.
    billingHelper?.launchPurchaseFlow(premiumSkuId, BillingClient.SkuType.INAPP)
    trackToolPurchase(tool)
  }

  /**
   * TEXT, DRAW and SHAPE are always available. Any other tool needs premium; without it, the
   * upgrade dialog opens, and false is returned only in that case. For example, MAGNIFY without
   * premium shows the MAGNIFY_CIRCLE page and returns false.
   */
  internal fun activateTool(tool: ToolType): Boolean {
    var deactivate = true
    when (tool) {
      ToolType.TEXT ->
          selectTool(tool)
      ToolType.DRAW ->
          selectTool(tool)
      ToolType.SHAPE ->
          selectTool(tool)
      else ->
          if (!isPremium) {
            showUpgradeDialog(mapToSubTool(tool))
            deactivate = false
          } else {
            selectTool(tool)
          }
    }
    return deactivate
  }

  /**
   * The checkout event is logged, the carousel moves to the tool's page, and then the dialog is
   * shown.
   */
  fun showUpgradeDialog(toolType: ToolType) {
    trackToolUsage(toolType)
    upgradePopup?.showTool(toolType)
    upgradePopup?.updatePage()
    dialog?.show()
  }

  private fun showExitPrompt() {
    // The shared builder is reconfigured on every call. After clearDialogReferences or onDestroy
    // it is null, so no prompt appears.
    alertBuilder?.run {
      setMessage(this@AnnotateImageActivity.getString(R.string.exit_prompt))
      setTitle(null)
      setPositiveButton(this@AnnotateImageActivity.getString(R.string.exit_prompt_yes), ActivityActionClickListener(this@AnnotateImageActivity))
      setNegativeButton(this@AnnotateImageActivity.getString(R.string.exit_prompt_cancel), DismissDialogClickListener)
      setCancelable(true)
    }
    alertBuilder?.show()
  }

  /**
   * Accepts an image shared with ACTION_SEND (Uri in EXTRA_STREAM) or opened with ACTION_EDIT (Uri
   * in data). For these two actions the MIME type must start with "image/". Any other launch reads
   * the "BitmapFileUri" and "session_id" extras.
   */
  private fun handleIncomingIntent() {
    val extras = intent.extras
    val action = intent.action
    val type = intent.type
    if (Intent.ACTION_SEND == action && type != null && type.startsWith(this.imageMimePrefix)) {
      val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
      initEditor(imageUri)
    } else if (Intent.ACTION_EDIT == action && type != null && type.startsWith(this.imageMimePrefix)) {
      val imageUri = intent.data
      initEditor(imageUri)
    } else {
      val imageUri = Uri.parse(extras?.getString("BitmapFileUri") ?: "")
      sessionId = extras?.getString("session_id") ?: sessionId
      initEditor(imageUri)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    val id = item?.itemId
    if (id == R.id.action_color_picker) {
      // The picker only toggles between VISIBLE and GONE; any other visibility, or no picker,
      // leaves it unchanged.
      val visibility = colorPickerRecycler?.visibility
      if (visibility == View.VISIBLE) {
        hideColorPicker()
      } else if (visibility == View.GONE) {
        showColorPicker()
      }
      return true
    } else if (id == R.id.action_share) {
      // Elapsed time is recorded before the permission check, so the first attempt counts even if
      // the permission is then denied.
      recordElapsedTime()
      // With the permission already granted, the share runs at once; otherwise the request carries
      // requestShare so that onRequestPermissionsResult can resume it.
      if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        shareImage()
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
        ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), requestShare)
      } else {
        ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), requestShare)
      }
      return true
    } else if (id == android.R.id.home) {
      showExitPrompt()
      return true
    } else if (id == R.id.action_save) {
      recordElapsedTime()
      // Same flow as share, but with requestSave.
      if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        saveImage()
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
        ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), requestSave)
      } else {
        ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), requestSave)
      }
      return true
    } else if (id == R.id.action_about) {
      val intent = Intent(this@AnnotateImageActivity, AboutActivity::class.java)
      // Passes the premium state and SKU id to the About screen under these keys.
      intent.putExtra("IS_PREMIUM_ENABLED_BUNDLE_KEY", isPremium)
      intent.putExtra("premium_sku_id", premiumSkuId)
      startActivity(intent)
      return true
    } else {
      return super.onOptionsItemSelected(item)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only crop results are handled; other request codes are ignored.
    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
      val result = CropImage.getActivityResult(data)
      if (resultCode == RESULT_OK) {
        val croppedImageUri = result.uri
        // A successful crop reloads the editor from the cropped file; an error result is only
        // logged.
        loadImage(croppedImageUri, true)
      } else if (resultCode == RESULT_CANCELED) {
        // Cropping was cancelled: the current image stays.
      } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
        Timber.e(result.error)
      }
    }
  }

  fun tintMenuIcon(menu: Menu?, menuItemId: Int, color: Int) {
    // The cast fails if the menu, the item or its icon is missing, so this must run only after the
    // menu has been inflated.
    val icon = menu?.findItem(menuItemId)?.icon as Drawable
    DrawableCompat.setTint(DrawableCompat.wrap(icon), color)
  }

  fun setAnnotateTool(toolType: ToolType) {
    annotateView?.startTool(toolType)
  }

  override fun onBackPressed() {
    showExitPrompt()
  }

  /**
   * Premium is true when any purchase matches premiumSkuId. An empty or non-matching list sets it
   * to false.
   */
  override fun onPurchasesUpdated(purchases: List<Purchase>) {
    var purchase: Purchase
    val iterator = purchases.iterator()
    var premiumPurchased = false
    while (iterator.hasNext()) {
      purchase = iterator.next()
      if (purchase.sku == premiumSkuId) {
        premiumPurchased = true
      }
    }
    isPremium = premiumPurchased
    toolbarAdapter?.setToolsEnabled(isPremium)
    // Rebinds every toolbar item, one per toolTypeMap entry, so that locked or unlocked states are
    // redrawn.
    toolbarAdapter?.notifyItemRangeChanged(0, toolTypeMap.size)
    annotateView?.setPremiumEnabled(isPremium)
    upgradeAnnotateView?.setPremiumEnabled(isPremium)
  }

  companion object {
    /**
     * Receives an already lowercased extension. jpg and jpeg map to JPEG and webp to WEBP; null or
     * any other value falls back to PNG.
     */
    private fun toCompressFormat(extension: String?): CompressFormat {
      return when (extension) {
        "jpg" -> CompressFormat.JPEG
        "jpeg" -> CompressFormat.JPEG
        "webp" -> CompressFormat.WEBP
        else -> CompressFormat.PNG
      }
    }

    /**
     * Mirrors toCompressFormat, so "jpeg" is saved as ".jpg" and unknown types as ".png".
     */
    private fun toFileExtension(extension: String?): String {
      return when (extension) {
        "jpg" -> ".jpg"
        "jpeg" -> ".jpg"
        "webp" -> ".webp"
        else -> ".png"
      }
    }

    /**
     * Only JPEG and WEBP get their own type; every other format is reported as PNG.
     */
    private fun toMimeType(format: CompressFormat): String {
      return when (format) {
        CompressFormat.JPEG -> "image/jpeg"
        CompressFormat.WEBP -> "image/webp"
        else -> "image/png"
      }
    }
  }

}
