/*
 * Lets the user gather pages to upload, either by scanning images or by picking one stored
 * document, and then finishes the job. The two result launchers fill the shared page list or the
 * chosen document and call reloadList, which keeps the RecyclerView adapter and the bottom view in
 * step with that state. The ScanListType field, set when scanning or selecting starts, decides
 * what the finish action does. In SCAN mode it renders every page, optionally as black and white,
 * into a letter-size PDF in the unprinted directory. When a job ID came in, the finish action then
 * opens the upload screen with the resulting document.
 */
package com.prilavio.vpsxprint.scan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prilavio.vpsxprint.Message;
import com.prilavio.vpsxprint.BuildConfig;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxFile;
import com.prilavio.vpsxprint.VxFileOutputStream;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.screens.DocumentListActivity;
import com.prilavio.vpsxprint.screens.views.LoadingIndicator;
import com.prilavio.vpsxprint.screens.views.VxImage;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.prilavio.vpsxprint.securescan.screens.ScanBottomView;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Extends the MAM activity base class, so lifecycle work goes in the onMAM* methods. Implements
 * StartDragListener so that a long press on a row's move handle can start an ItemTouchHelper drag.
 */
public class ScanPreviewListActivity extends MAMAppCompatActivity implements StartDragListener {

	/**
	 * US Letter page size in PDF points (1/72 inch), 8.5 by 11 inches: the long side is 792 and
	 * the short side is 612.
	 */
	private static final int LETTER_LONG = 792;
	private static final int LETTER_SHORT = 612;

	static {

		// The OpenCV native library must be loaded before any Mat is created or any Imgproc call
		// runs, so it loads once when the class loads.
		System.loadLibrary ( "opencv_java4" );
	}

	private Activity activity;
	private Context mContext;

	/**
	 * NONE until the user picks scan or select. In SCAN mode the page list is turned into a PDF on
	 * finish. In DOCUMENT mode the chosen document is uploaded as it is.
	 */
	public enum ScanListType { NONE, SCAN, DOCUMENT }
	public static final int SCAN_FINISH_REQUEST_CODE = 1;

	private LoadingIndicator loadingIndicator;
	private BroadcastReceiver messageNotifyReceiver;
	private BroadcastReceiver managedConfigReceiver;

	private SwitchCompat saveDocAfterScan;

	private SwitchCompat optionScanColor;
	private LinearLayout optionScanColorView;
	private LinearLayout optionScanThresholdView;
	private TextView optionThresholdLabel;
	private AppCompatSeekBar optionThreshold;

	private RecyclerView recyclerView;
	/**
	 * Holds the cropped page image URIs in page order. The adapter is given this same list object,
	 * so drags and deletes reorder or shrink the pages used for the PDF.
	 */
	private final List<Uri> mListItems = new ArrayList<>();
	private ItemTouchHelper touchHelper;
	private ScanPreviewViewAdapter mListAdapter;

	/**
	 * When not null, the list shows only this document's thumbnail and the page list is ignored.
	 * In SCAN mode it also holds the generated PDF between writing and upload.
	 */
	private VxDocument uploadDocument;
	private ScanListType listType;
	private int clickedIndex;
	private Button finishScan;
	private LinearLayout additionalOptions;
	private String jobId;
	private VxNotificationView vxNotificationView;

	/**
	 * Filled only from the scan result together with croppedUris. Only the cropped URIs are shown
	 * and used for the PDF.
	 */
	private ArrayList<Uri> originalUris;
	private ArrayList<Uri> croppedUris;

	/**
	 * Each scan session appends its cropped pages to the end of the existing list. Scanning again
	 * from addItem therefore adds pages after the current ones instead of replacing them.
	 */
	ActivityResultLauncher<Intent> scanDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getResultCode() == Activity.RESULT_OK) {
					Intent intent = result.getData ();
					if (intent == null) {
						Message.issue ( "ScanPreviewListActivity - selectDocumentLauncher - No intent data found" );
						return;
					}

					// Both URI lists come back as extras from ScanImageActivity under its own
					// constant keys.
					croppedUris = intent.getParcelableArrayListExtra(ScanImageActivity.CROPPED_BITMAP_URIS);
					originalUris = intent.getParcelableArrayListExtra(ScanImageActivity.ORIGINAL_BITMAP_URIS);
					mListItems.addAll(croppedUris);
					reloadList();
				}
			});

	ActivityResultLauncher<Intent> selectDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
				// Only RESULT_FIRST_USER is handled, so a RESULT_OK (-1) result leaves the list and
				// document unchanged.
				if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
					Intent intent = result.getData ();
					if (intent == null) {
						Message.issue ( "ScanPreviewListActivity - selectDocumentLauncher - No intent data found" );
						return;
					}

					// Picking a document clears any scanned pages, so the list shows the single
					// document row.
					uploadDocument = intent.getParcelableExtra ( "mxDocument" );
					mListItems.clear ();
					reloadList ();
				}
			});



	/**
	 * Builds the views and wires the option controls and the finish button. It then decides the
	 * mode: it takes the session's incoming document if there is one, and otherwise asks the user
	 * to scan or select.
	 */
	@Override
	@SuppressWarnings("SpellCheckingInspection")
	public void onMAMCreate(Bundle savedInstanceState) {

		super.onMAMCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_preview_list);

		Log.i("OpenCV", Core.getBuildInformation());

		activity = this;
		VxInitialize.initializeActivity(this);
		VxInitialize.initializeLayout(this);
		mContext = this;
		VxInterface.setupToolbar(this, true);

		loadingIndicator = new LoadingIndicator(this);

		// A missing extra gives null here. The upload step is skipped later unless jobId is
		// non-empty.
		try { this.jobId = getIntent().getStringExtra ( "JobID" ); } catch (Exception e) {}

		// Set the save document after scan option.
		saveDocAfterScan = findViewById (R.id.save_after_scan);
		// The switch starts from the stored config value. Its state at finish time is passed to
		// the upload screen as SaveDocAfterScan.
		saveDocAfterScan.setChecked ( Config.getSaveDocAfterScan () );

		additionalOptions = findViewById ( R.id.additional_options );
		additionalOptions.setVisibility ( View.GONE );
		optionScanColorView = findViewById ( R.id.scan_preview_color_view );
		optionScanColor = findViewById ( R.id.scan_preview_color_option );
		optionScanThresholdView = findViewById ( R.id.scan_preview_threshold_view );
		optionThresholdLabel = findViewById ( R.id.scan_preview_threshold_value );
		optionThreshold = findViewById ( R.id.scan_preview_threshold_seekbar );

		finishScan = findViewById(R.id.finishScanButton);

		recyclerView = findViewById( R.id.RecyclerView );
		recyclerView.setHasFixedSize(true);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
		recyclerView.setLayoutManager(layoutManager);

		float offset = VxImage.convertDpToPixels ( this, 5 );
		float bottomMargin = VxImage.convertDpToPixels ( this, 100 );
		RecyclerView.ItemDecoration itemDecoration = new com.prilavio.vpsxprint.screens.views.OffsetDecoration ( (int)offset, (int)bottomMargin );
		recyclerView.addItemDecoration (itemDecoration);

		if ( VxInterface.isDarkMode ( activity ) ) { recyclerView.setBackgroundColor ( ContextCompat.getColor ( mContext, R.color.scanBackground ) ); }

		// The threshold slider only applies to black-and-white output, so it is shown only while
		// the color switch is off.
		if ( optionScanColor.isChecked () ) { optionScanThresholdView.setVisibility(View.GONE); } else { optionScanThresholdView.setVisibility(View.VISIBLE); }

		// Changing the switch redraws every row, so the previews switch between color and
		// thresholded images at once.
		optionScanColor.setOnCheckedChangeListener ( (buttonView, isChecked) -> {
			if ( !optionScanColor.isChecked () ) {
				optionScanThresholdView.setVisibility(View.VISIBLE);
			} else {
				optionScanThresholdView.setVisibility( View.GONE);
			}
			reloadList();
		});

		optionThreshold.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label follows the slider on every step. The costly reload waits for
				// onStopTrackingTouch, so thresholding runs once per drag rather than once per
				// step.
				optionThresholdLabel.setText(progress+"");
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				reloadList();
			}
		});

		// Finish action, also reached from buttonTapped. It builds the PDF in SCAN mode, then
		// opens the upload screen when a job ID is present.
		finishScan.setOnClickListener(view -> {

			// With no pages and no document there is nothing to upload, so only a notice is shown.
			if (mListItems.size() == 0 && uploadDocument == null) {
				new MaterialAlertDialogBuilder(activity).setTitle(R.string.NoPagesScanned).setPositiveButton(R.string.OK, null).show();
				return;
			}

			if (listType == ScanListType.SCAN) {

				// Process PDF write here:
				PdfDocument pdfDocument = new PdfDocument();

				// The loop index becomes the PDF page number, so pages come out in the list's
				// current dragged order.
				for (int page = 0; page < mListItems.size(); page++) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at the file's pixel size with no density scaling, so width and
					// height below are the real image dimensions.
					options.inScaled = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile( mListItems.get(page).getPath(), options );
					// Color off: RGBA is turned into one gray channel and then thresholded. The
					// result goes back into an ARGB_8888 bitmap because PDF drawing needs a
					// Bitmap.
					if ( !optionScanColor.isChecked() ) {
						Mat sourceMat = new Mat ();
						Utils.bitmapToMat( bitmap, sourceMat );
						Mat grayMat = new Mat ( sourceMat.rows (), sourceMat.cols (), CvType.CV_8UC1);
						Imgproc.cvtColor ( sourceMat, grayMat, Imgproc.COLOR_RGBA2GRAY,1);
						// Binary thresholding, using the slider value as the cutoff.
						// With a cutoff of 128, a gray value of 130 becomes 255 and 100 becomes 0.
						// This matches the list preview, so the PDF looks like what was shown.
						Imgproc.threshold(grayMat, grayMat, optionThreshold.getProgress(), 255, Imgproc.THRESH_BINARY);
						Bitmap finalBitmap = Bitmap.createBitmap(grayMat.width(), grayMat.height(), Bitmap.Config.ARGB_8888);
						Utils.matToBitmap ( grayMat, finalBitmap );
						bitmap = finalBitmap;
					}

					// These are the sizes of the bitmap actually drawn, which is the thresholded
					// copy when color is off.
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();

					PdfDocument.PageInfo pageInfo;
					// Portrait only when taller than wide. A square image counts as landscape and
					// gets a 792 by 612 page.
					if ( bitmapHeight > bitmapWidth ) {
						pageInfo = new PdfDocument.PageInfo.Builder ( LETTER_SHORT, LETTER_LONG, page ).create();
					} else {
						pageInfo = new PdfDocument.PageInfo.Builder ( LETTER_LONG, LETTER_SHORT, page ).create();
					}
					PdfDocument.Page writePage = pdfDocument.startPage ( pageInfo );
					Canvas canvas = writePage.getCanvas ();
					Matrix scaleMatrix = new Matrix ();
                    // Each axis is scaled on its own so the image fills the page exactly. For
                    // example, a 2480x3508 portrait image gets factors of 612/2480 ≈ 0.247 and
                    // 792/3508 ≈ 0.226.
                    scaleMatrix.postScale (
							(float) pageInfo.getPageWidth() / bitmapWidth, (float) pageInfo.getPageHeight() / bitmapHeight );
					// createBitmap applies the matrix, so scaledBitmap is about page size and is
					// drawn at the origin with an identity matrix.
					Bitmap scaledBitmap = Bitmap.createBitmap ( bitmap,0,0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true );
					Matrix matrix = new Matrix ();
					Paint paint = new Paint ();
					// With antialiasing and filtering off, the pixels are drawn without extra
					// smoothing.
					paint.setAntiAlias ( false );
					paint.setFilterBitmap ( false );
					canvas.drawBitmap ( scaledBitmap, matrix, paint );
					pdfDocument.finishPage ( writePage );
				}

				// The timestamp in yyyyMMdd_HHmmss form keeps names unique down to the second.
				String pdfFileName = "ScannedDocument_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".pdf";
				String pdfFilePath = Directory.unprinted().getPath() + "/" + pdfFileName;

				// Only the BlackBerry build writes the PDF to the external files directory first.
				if ( BuildConfig.FLAVOR.equals("blackberry") ) {
					pdfFilePath = mContext.getExternalFilesDir(null).getAbsolutePath() + "/" + pdfFileName;
				}

				// try-with-resources closes the stream. The PdfDocument is closed by hand on both
				// the error path and the success path.
				try (FileOutputStream fileOutputStream = new FileOutputStream(pdfFilePath)) {
					pdfDocument.writeTo( fileOutputStream );
				} catch (Exception e) {
					e.printStackTrace();
					pdfDocument.close();
					new MaterialAlertDialogBuilder(activity).setTitle(R.string.Error).setMessage(e.getMessage()).setPositiveButton(R.string.OK, null).show();
					return;
				}
				pdfDocument.close();

				// On the blackberry flavor the PDF was written to external files storage. Here it
				// is copied through VxFileOutputStream into the unprinted directory under the same
				// name.
				if ( BuildConfig.FLAVOR.equals("blackberry") ) {
					/* Copy from the internal file path to the unprinted document list directory. */
					File localPdfFile = new File ( pdfFilePath );
					VxFile secureFile= new VxFile( Directory.unprinted().getPath(), pdfFileName );
					try {
						// read returns -1 at end of file, which ends the loop. With a 4096-byte
						// buffer, a 10000-byte file is copied as 4096, 4096 and 1808 bytes.
						FileInputStream inputStream = new FileInputStream(localPdfFile);
						VxFileOutputStream outputStream = new VxFileOutputStream ( secureFile );
						byte[] buf = new byte[4096];
						int len;
						while ((len = inputStream.read(buf)) >= 0) { outputStream.write(buf, 0, len); }
						outputStream.close();
					} catch (Exception e) {
						Message.logException ( "ScanPreviewList.writePDF", "", e );
					}
				}

				// This VxDocument points at the new PDF by name only and is marked unprinted. It
				// is what gets sent to ScanUploadActivity.
				uploadDocument = new VxDocument();
				uploadDocument.printed = false;
				uploadDocument.name = pdfFileName;
			}

			// Upload results from either a generated or imported file.
			if ( jobId != null && ( jobId.length() > 0 ) ) {
				// The upload screen gets the job ID, the document to upload, and whether to keep
				// the document after the scan.
				Intent intent = new Intent(activity, ScanUploadActivity.class);
				intent.putExtra("JobID", jobId);
				intent.putExtra("UploadDocument", uploadDocument);
				intent.putExtra ( "SaveDocAfterScan", saveDocAfterScan.isChecked() );
				startActivity(intent);
			}
			// The generated PDF went to the upload; the list goes on showing the scanned pages.
			if ( listType == ScanListType.SCAN ) { uploadDocument = null; }
		});

		// Scan or select document, otherwise use incoming document.
		if ( VxApplication.getUserSession().incomingDocument == null ) {
			// With no incoming document the mode stays NONE until the user chooses scan or select
			// in promptScanOrSelect.
			listType = ScanListType.NONE;
			promptScanOrSelect();
		} else {
			listType = ScanListType.DOCUMENT;
			uploadDocument = VxApplication.getUserSession().incomingDocument;
			mListItems.clear();
			reloadList();
		}

		setupBottomView();
	}

	/**
	 * Runs at create time and on every reloadList. The bottom view is hidden first and shown again
	 * only in RELEASE_5 when there is a page or a document to finish.
	 */
	private void setupBottomView () {
		ScanBottomView bottomView = findViewById(R.id.scan_bottom_view);
		bottomView.hide();

		// In RELEASE_5 the bottom view's done button replaces the finish button, which is hidden.
		if ( UserSession.getDisplayVersion() == UserSession.DisplayVersion.RELEASE_5 ) {
			finishScan.setVisibility(View.GONE);
			if (!mListItems.isEmpty() || uploadDocument != null) {
				bottomView.show();
				bottomView.setFileName(getResources().getString(R.string.FinishScan));
				bottomView.setDoneButton();
				bottomView.hideDocImage();
			}
		}
	}

	/**
	 * Runs the finish button's listener directly. callOnClick does not check visibility, so this
	 * works while finishScan is hidden in RELEASE_5.
	 */
	public void buttonTapped(View view) {
		finishScan.callOnClick();
	}

	/**
	 * Order of choice: RELEASE_3 always scans, then a configured SCAN or SELECT prompt
	 * (case-insensitive) is used, and otherwise the user is asked. Any other config value also
	 * falls through to the dialog.
	 */
	private void promptScanOrSelect () {

		// For the R3 version, always NEED to scan.
		if ( UserSession.getDisplayVersion() == UserSession.DisplayVersion.RELEASE_3 ) {
			scanDocument();
			return;
		}

		String scanPrompt = Config.getScanPrompt();
		if ( !scanPrompt.isEmpty() ) {
			if ( scanPrompt.equalsIgnoreCase("SCAN") ) {
				scanDocument();
				return;
			} else if ( scanPrompt.equalsIgnoreCase("SELECT") ) {
				selectDocument();
				return;
			}
		}

		// The dialog cannot be dismissed by tapping outside, so the user must scan, select or
		// cancel. Cancel closes the activity.
		new MaterialAlertDialogBuilder(activity)
				.setTitle(R.string.ScanOrSelect)
				.setMessage(R.string.ScanOrSelectDocument)
				.setNeutralButton(R.string.Cancel, (dialogInterface, i) -> finish() )
				.setNegativeButton(R.string.Scan, (dialogInterface, i) -> scanDocument() )
				.setPositiveButton(R.string.Select, (dialogInterface, i) -> selectDocument() )
				.setCancelable(false)
				.show();
	}

	/**
	 * The mode is set before launching, so the finish action knows to build a PDF when the pages
	 * come back.
	 */
	private void scanDocument()	{
		listType = ScanListType.SCAN;
		Intent intent = new Intent(this, ScanImageActivity.class);
		scanDocumentLauncher.launch(intent);
	}

	/**
	 * The document list opens in selection mode, filtered to the session's allowed scan
	 * extensions. A pick comes back through selectDocumentLauncher.
	 */
	private void selectDocument ()	{
		listType = ScanListType.DOCUMENT;
		Intent intent = new Intent(this, DocumentListActivity.class);
		intent.putExtra ( "selectionList", true );
		intent.putStringArrayListExtra("ExtensionFilter", VxApplication.getUserSession().scanExtensions);
		selectDocumentLauncher.launch(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_preview, menu);
		return true;
	}

	/**
	 * Menu handler. With nothing loaded it asks again. In SCAN mode it starts another scan whose
	 * pages are appended. In DOCUMENT mode only one document is allowed, so it just shows a
	 * notice.
	 */
	public void addItem(MenuItem item) {
		if (mListItems != null && mListItems.isEmpty() && uploadDocument == null) {
			promptScanOrSelect();
		} else {
			if (listType == ScanListType.SCAN) {
				scanDocument();
			} else if(listType == ScanListType.DOCUMENT) {
				new MaterialAlertDialogBuilder(activity).setTitle(R.string.OnlyOneDocumentAllowed).setPositiveButton(R.string.OK, null).setCancelable(true).show();
			}
		}
	}

	/**
	 * Opens or closes the options panel and swaps the menu icon to match. Color and threshold
	 * controls are hidden in DOCUMENT mode because they only affect scanned pages.
	 */
	public void toggleOptions(MenuItem item) {
		if ( additionalOptions.getVisibility() == View.GONE ) {
			additionalOptions.setVisibility(View.VISIBLE);
			item.setIcon(R.drawable.options_white);
		} else {
			additionalOptions.setVisibility(View.GONE);
			item.setIcon(R.drawable.menu_white);
		}
		optionScanColorView.setVisibility(View.VISIBLE);
		if ( listType == ScanListType.DOCUMENT ) {
			optionScanColorView.setVisibility(View.GONE);
			optionScanThresholdView.setVisibility(View.GONE);
		}
	}

	/**
	 * Return to the main menu if there is no session or secure scan is disabled.
	 */
	public void checkSecureScanOption () {

		// An empty message means both checks passed and no dialog is shown. An inactive session is
		// reported ahead of a disabled secure scan.
		String message = "";
		if ( !UserSession.isActive() ) {
			message = getResources().getString( R.string.InvalidSessionID );
		} else if ( VxApplication.getUserSession().mxSysInfo.secureScan == false ) {
			message = getResources().getString( R.string.SecureScanDisabled );
		}

		if (!TextUtils.isEmpty(message)) {
			new MaterialAlertDialogBuilder(activity).setTitle(message).setMessage(R.string.ReturnToMainMenu)
					.setPositiveButton(R.string.OK, (dialog, i) -> VxInterface.returnToMainMenu( activity))
					.setCancelable(false)
					.show();
		}
	}

	/**
	 * A completed logon sends the user back to the main menu from this screen.
	 */
	BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
		@Override
		public void onMAMReceive( Context context, Intent intent) {
			VxInterface.returnToMainMenu( activity );
		}
	};

	/**
	 * The returned view is kept so the next notification can reuse it and onMAMPause can pass it
	 * on.
	 */
	BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
		@Override
		public void onMAMReceive( Context context, Intent intent) {
			vxNotificationView = VxNotificationView.show ( activity, intent, vxNotificationView );
		}
	};

	/**
	 * When system info is updated, secure scan may have been turned off, so the check runs again.
	 */
	BroadcastReceiver mxSysInfoUpdatedNotifyReceiver = new MAMBroadcastReceiver () {
		@Override
		public void onMAMReceive( Context context, Intent intent) {
			checkSecureScanOption();
		}
	};

	/**
	 * Receivers are registered here and unregistered in onMAMPause, so they only run while the
	 * screen is in front. The helper receivers are created again on each resume.
	 */
	@Override
	public void onMAMResume()  {
		super.onMAMResume();
		messageNotifyReceiver = VxInterface.listenForMessageViewNotifications( activity );
		// RECEIVER_NOT_EXPORTED limits these filters to broadcasts sent from inside this app.
		activity.registerReceiver(logonReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"), Context.RECEIVER_NOT_EXPORTED );
		activity.registerReceiver(notificationViewReceiver, new IntentFilter ( "VxNotificationView" ), Context.RECEIVER_NOT_EXPORTED );
		activity.registerReceiver(mxSysInfoUpdatedNotifyReceiver, new IntentFilter ( "com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED" ), Context.RECEIVER_NOT_EXPORTED );
		checkSecureScanOption();
		VxInterface.processActivityOnResume( activity );
		managedConfigReceiver = VxInterface.listenForManagedConfigChanges( activity );
	}

	@Override
	public void onMAMPause() {
		super.onMAMPause();
		// Each receiver registered in onMAMResume is released here, which keeps registrations from
		// piling up across resume cycles.
		VxInterface.unregisterReceiver(this, logonReceiver);
		VxInterface.unregisterReceiver(this, messageNotifyReceiver);
		VxInterface.unregisterReceiver(this, notificationViewReceiver);
		VxInterface.unregisterReceiver(this, mxSysInfoUpdatedNotifyReceiver);
		VxInterface.unregisterReceiver(this, managedConfigReceiver);
		VxInterface.processActivityOnPause(this, vxNotificationView);
	}

	/**
	 * Called after any change to the pages, the document or the image options. The first call
	 * builds the adapter and the drag helper, and later calls only refresh their data.
	 */
	private void reloadList () {
		loadingIndicator.hide();
		setupBottomView();

		// The ItemTouchHelper is attached only once, along with the first adapter, so requestDrag
		// relies on reloadList having run first.
		if ( mListAdapter == null ) {
			mListAdapter = new ScanPreviewViewAdapter ( this, mListItems, uploadDocument, this );
			ItemTouchHelper.Callback callback = new ItemMoveCallback ( mListAdapter );
			touchHelper = new ItemTouchHelper ( callback );
			touchHelper.attachToRecyclerView ( recyclerView );
			recyclerView.setAdapter ( mListAdapter );
		} else {
			mListAdapter.setListItems ( mListItems );
			mListAdapter.setSelectedDocument ( uploadDocument );
			mListAdapter.notifyDataSetChanged ();
		}
	}

	/**
	 * Called from a row's long-pressed move handle and passed to ItemTouchHelper.
	 */
	@Override
	public void requestDrag(RecyclerView.ViewHolder viewHolder) {
		touchHelper.startDrag(viewHolder);
	}

	/**
	 * Has two modes. With a selected document it shows one row holding its thumbnail. Otherwise it
	 * shows one row per scanned page, with a page number, a delete button, a drag handle and a tap
	 * to preview.
	 */
	class ScanPreviewViewAdapter extends RecyclerView.Adapter<ScanPreviewViewAdapter.ItemViewHolder> implements ItemTouchHelperContract {

		Context mContext;
		List<?> mItemList;
		VxDocument selectedDocument;
		StartDragListener mStartDragListener;

		ScanPreviewViewAdapter(Context context, List<Uri> itemList, VxDocument selectedDocument, StartDragListener dragListener) {
			this.mContext = context;
			this.mItemList = itemList;
			this.selectedDocument = selectedDocument;
			mStartDragListener = dragListener;
		}

		/**
		 * The activity passes the same mListItems object each time, so this mainly keeps the
		 * adapter pointing at the live list.
		 */
		void setListItems ( List<Uri> listItems ) { this.mItemList = listItems; }

		void setSelectedDocument( VxDocument document ) { this.selectedDocument = document; }

		/**
		 * A selected document always gives exactly one row, whatever the page list holds.
		 */
		@Override
		public int getItemCount() {
			if ( selectedDocument != null ) {
				return 1;
			} else {
				return mItemList.size();
			}

		}

		@Override
		public void onAttachedToRecyclerView( RecyclerView recyclerView ) {
			super.onAttachedToRecyclerView( recyclerView );
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.row_scan_image_preview,  parent, false);
			return new ItemViewHolder(view);
		}

		/**
		 * Moves one item by swapping it step by step with its neighbors, keeping the others in
		 * order. For [A,B,C] moved from 0 to 2: swap(0,1) gives [B,A,C], then swap(1,2) gives
		 * [B,C,A].
		 */
		@Override
		public void onRowMoved(int from, int to) {

			if ( from < to ) {
				for ( int i = from; i < to; i++ ) { Collections.swap(mItemList, i, i + 1 ); }
			} else {
				for ( int i = from; i > to; i-- ) { Collections.swap(mItemList, i, i - 1 ); }
			}
			notifyItemMoved(from, to);
		}

		@Override
		public void onRowSelected(RecyclerView.ViewHolder viewHolder) { }

		/**
		 * A full refresh after the drag ends brings the page-number labels back in line with the
		 * new order.
		 */
		@Override
		public void onRowClear(RecyclerView.ViewHolder viewHolder) {
			mListAdapter.notifyDataSetChanged();
		}

		/**
		 * Rebinds the row colors, listeners and image on every bind. In page mode the image is
		 * decoded from the file, and thresholded again when color is off.
		 */
		@Override
		public void onBindViewHolder(final ItemViewHolder holder, final int position) {

			holder.itemView.setBackgroundColor ( ContextCompat.getColor ( mContext, R.color.clear ) );
			if ( VxInterface.isDarkMode ( activity ) ) {
				holder.itemBackground.setCardBackgroundColor( ContextCompat.getColor ( mContext, R.color.scanBackground ) );
				holder.itemCardView.setCardBackgroundColor( ContextCompat.getColor ( mContext, R.color.medium_gray ) );
				holder.itemLayout.setBackgroundColor( ContextCompat.getColor ( mContext, R.color.medium_gray ) );
				holder.itemPageLayout.setBackground ( ContextCompat.getDrawable( mContext, R.drawable.shape_scan_preview_page_dark ) );
			}

			// Page mode: numbers start at 1, and delete removes that index from the shared list
			// and reloads.
			if ( selectedDocument == null ) {
				holder.itemPageNumber.setText(String.format("%d", position + 1));
				holder.itemMoveImage.setVisibility(View.VISIBLE);

				holder.itemPageLayout.setVisibility(View.VISIBLE);
				holder.itemDeleteImage.setOnClickListener(view -> new MaterialAlertDialogBuilder(activity).setTitle("Delete Scanned Image?").setPositiveButton(R.string.Delete, (dialogInterface, i) -> {
					mListItems.remove(position);
					reloadList();
				}).setNegativeButton(R.string.Cancel, null).show());
				// Returning false lets the long click go on to other handlers after the drag
				// starts.
				holder.itemMoveImage.setOnLongClickListener(view -> {
					mStartDragListener.requestDrag(holder);
					return false;
				});

				// Decoded with default options, then shown either as is or after the same gray and
				// threshold steps used for the PDF.
				Bitmap bitmap = BitmapFactory.decodeFile( mListItems.get(position).getPath() );
				holder.itemDocumentImage.setOnClickListener(view -> {
					Uri imageUri = mListItems.get(position);
					Intent intent = new Intent( activity, PreviewImageActivity.class);
					intent.putExtra("BrowseImageUri", imageUri);
					startActivity(intent);
				});

				if ( !optionScanColor.isChecked() ) {
					Mat sourceMat = new Mat ();
					Utils.bitmapToMat( bitmap, sourceMat );

					Mat grayMat = new Mat ( sourceMat.rows (), sourceMat.cols (), CvType.CV_8UC1);
					Imgproc.cvtColor ( sourceMat, grayMat, Imgproc.COLOR_RGBA2GRAY,1);
					Imgproc.threshold(grayMat, grayMat, optionThreshold.getProgress(), 255, Imgproc.THRESH_BINARY);
					Bitmap finalBitmap = Bitmap.createBitmap(grayMat.width(), grayMat.height(), Bitmap.Config.ARGB_8888);
					Utils.matToBitmap ( grayMat, finalBitmap );
					bitmap = finalBitmap;
				}

				holder.itemDocumentImage.setImageBitmap(bitmap);
			} else {
				// Removing the document also clears the session's incoming document and the page
				// list, which leaves an empty list that addItem will prompt to fill.
				holder.itemDeleteImage.setOnClickListener(view -> new MaterialAlertDialogBuilder(activity).setTitle("Delete Selected Document?").setPositiveButton(R.string.Delete, (dialogInterface, i) -> {
					uploadDocument = null;
					selectedDocument = null;
					VxApplication.getUserSession().incomingDocument = null;
					mListItems.clear();
					reloadList();
				}).setNegativeButton(R.string.Cancel, null).show());

				holder.itemMoveImage.setVisibility(View.INVISIBLE);
				holder.itemPageLayout.setVisibility(View.GONE);

				// The thumbnail comes from the activity's uploadDocument, which is the same
				// document set on the adapter by reloadList.
				Bitmap bitmap = uploadDocument.getThumbnail( mContext, false );
				holder.itemDocumentImage.setImageBitmap(bitmap);

				// Open the selected document in a viewer if its file exists.
				holder.itemDocumentImage.setOnClickListener(v -> {
					VxFile file = VxDocument.getFileFromDocumentObject(selectedDocument);
					if ( file.exists() ) {
						// Uses the text after the last dot as the extension: "report.final.pdf"
						// gives "pdf". A name with no dot gives the whole name.
						String[] nameParts = selectedDocument.name.split ( "\\." );
						String ext = nameParts[nameParts.length-1];
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( ext );
						if (mimeType == null) { mimeType = "*/*"; }
						try {
							VxFile.viewFile( mContext, file, mimeType );
						} catch (Exception e) {
							VxFile.viewFile( mContext, file, "*/*" );
						}
					}
				});
			}
		}

		/**
		 * Looks up the row's views once per created view so that binds can reuse them.
		 */
		class ItemViewHolder extends RecyclerView.ViewHolder  {
			CardView itemBackground;
			CardView itemCardView;
			LinearLayout itemLayout;
			ImageView itemDeleteImage;
			ImageView itemDocumentImage;
			ImageView itemMoveImage;
			LinearLayout itemPageLayout;
			TextView itemPageNumber;

			ItemViewHolder(View view) {
				super(view);
				itemBackground = view.findViewById(R.id.cv);
				itemCardView = view.findViewById(R.id.card_view_inner);
				itemLayout = view.findViewById(R.id.layout);
				itemDeleteImage = view.findViewById(R.id.delete_image);
				itemDocumentImage = view.findViewById(R.id.document_image);
				itemMoveImage = view.findViewById(R.id.move_image);
				itemPageLayout = view.findViewById(R.id.page_layout);
				itemPageNumber = view.findViewById(R.id.page_number);
			}
		}
	}

	/**
	 * Flips the save-after-scan switch. Its state is read only when the finish action starts an
	 * upload.
	 */
	public void toggleSaveDocumentAfterScan( View view ) {
		saveDocAfterScan.setChecked ( !saveDocAfterScan.isChecked() );
	}

	/**
	 * Flips the color switch and redraws the rows so the previews match the new setting.
	 */
	public void toggleColor( View view ) {
		optionScanColor.setChecked ( !optionScanColor.isChecked() );
		reloadList();
	}
}
