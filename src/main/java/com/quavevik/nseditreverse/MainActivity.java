/*
 * Serves as the home screen: it sets up editor profiles, runtime permissions and a banner ad, and
 * its buttons start the pick, record, saved-gallery, info, share and store-page flows. Picking
 * (request 100) or recording (request 200) comes back through onActivityResult, which fills
 * mListFilePath and hands it to EditorActivity under the "filelist" extra. onResume runs the
 * storage-dependent work, the saved-videos button refresh and a one-time device transcoding test,
 * only once both storage permissions are granted. Each pick or record adds 50 to the application's
 * flow weight, and onBackPressed uses that total to decide whether to ask for an in-app review
 * before leaving.
 */
package com.quavevik.nseditreverse;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.lanlaza.nexeditorsdk.nexEngine;
import com.lanlaza.nexeditorsdk.nexOverlayItem;
import com.quavevik.components.PermissionManager;
import com.quavevik.components.media.MediaInfoList;
import com.quavevik.components.sdk.DeviceProfile;
import com.quavevik.components.sdk.SNSPageUtils;
import com.quavevik.components.sdk.SdkConfig;
import com.quavevik.components.ui.LoadingProgressDialog;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
	private static final String LOG_TAG = "NSMain";
	/**
	 * Holds the entries handed to EditorActivity; it is cleared before each result is collected so
	 * an earlier selection never carries over.
	 */
	private ArrayList<String> mListFilePath = new ArrayList<>();
	private PermissionManager mPermissionManager = null;
	private AdView mAdView;
	private ImageView btSavedStorage;

	private ReviewManager manager;
	/**
	 * Set once the back key has started the review request, so every later back press falls
	 * through to the normal behaviour.
	 */
	private boolean inAppReviewOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Init default profiles
		DeviceProfile.getInstance();
		// These calls run before the layout is set; the returned outline property is discarded and
		// the export profiles are only logged.
		nexOverlayItem.getOutLineProperty();
		nexEngine.ExportProfile[] profiles = nexEngine.getExportProfile();
		for(nexEngine.ExportProfile p : profiles){
			Log.d(LOG_TAG, "ExportProfile=" + p.toString());
		}

		setContentView(R.layout.activity_main);

		// Hide the status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Runtime permissions exist only from API 23, so older devices skip the request, and
		// onRequestPermissionsResult forwards results only when this manager was created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mPermissionManager = new PermissionManager(this);
			mPermissionManager.setPermissionFlags(PermissionManager.STORAGE | PermissionManager.CAMERA | PermissionManager.MICROPHONE);
			mPermissionManager.requestPermissions();
		}

		// The ad SDK is started with an empty completion listener, and the banner below is
		// requested without waiting for it.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});


		// Main button: load a video for editing.
		ImageView btLoadEdit = (ImageView) findViewById(R.id.imageView12_edit);			//load editor
		btLoadEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//check storage permissions
				if (ContextCompat.checkSelfPermission(getApplicationContext(),
						Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(getApplicationContext(),
								Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

					//if no permission, show message and go to system settings.
					Toast.makeText(getApplicationContext(), R.string.msg_permission, Toast.LENGTH_LONG).show();
					// Without both storage grants the editor is not opened, so the user is sent to
					// this app's details page in system settings to grant them by hand.
					Intent settingIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.parse("package:" + getPackageName()));
					startActivity(settingIntent);
				}
				else {
					// Counts toward the flow weight even if the user then backs out of the picker.
					ApplicationConfig.getApplicationInstance().addFlowWeight(50);

					// The type is left as any file while EXTRA_MIME_TYPES narrows the choice to
					// MP4, and the later setAction replaces ACTION_PICK, so the request actually
					// sent is ACTION_GET_CONTENT for a single item; request code 100 routes the
					// result in onActivityResult.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("*/*");
					String[] mimetypes = { "video/mp4" };
					intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 100);
				}
			}
		});

		ImageView btTakeVideo = (ImageView) findViewById(R.id.imageView13_take_video);			//take video
		btTakeVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//check camera, audio and storage permissions
				if (ContextCompat.checkSelfPermission(getApplicationContext(),
						Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(getApplicationContext(),
								Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(getApplicationContext(),
								Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(getApplicationContext(),
								Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

					//if no permission, show message and go to system settings.
					Toast.makeText(getApplicationContext(), R.string.msg_permission, Toast.LENGTH_LONG).show();
					Intent settingIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.parse("package:" + getPackageName()));
					startActivity(settingIntent);
				}
				else {
					// Weight is added before checking for a camera app, so it grows even when no
					// activity can handle the capture.
					ApplicationConfig.getApplicationInstance().addFlowWeight(50);

					Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					// With no app able to record video the tap does nothing further; request code
					// 200 selects the recording branch of onActivityResult.
					if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
						startActivityForResult(takeVideoIntent, 200);
					}
				}
			}
		});


		// Gets the ad view defined in the layout.
		mAdView = (AdView) findViewById(R.id.adView);

		// Create the ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);

		// saved storage button.
		btSavedStorage = (ImageView) findViewById(R.id.imageView21_gallery);
		btSavedStorage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SavedStorageActivity.class);
				startActivity(intent);
			}
		});

		//instagram button
		ImageView instagramView = (ImageView) findViewById(R.id.imageView23_instagram);
		instagramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SNSPageUtils.instagramPage(MainActivity.this);
			}
		});

		//YouTube button
		ImageView imageViewYouTube = (ImageView)findViewById(R.id.imageView22_youtube);
		imageViewYouTube.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SNSPageUtils.youtubePage(MainActivity.this);
			}
		});

		// invite button
		Button btInvite = (Button)findViewById(R.id.imageView15_invate);
		btInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invite();
			}
		});

		// Info button
		Button btInfo = (Button)findViewById(R.id.imageView19_info);
		btInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
				startActivity(intent);
			}
		});


		//rate button: opens the store detail page.
		Button btRating = (Button)findViewById(R.id.imageView16_rate);
		btRating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SNSPageUtils.moveGooglePlayDetailLink(getApplicationContext(), getPackageName());
			}
		});

		Button btAdButton = (Button)findViewById(R.id.imageView18_ad);
		btAdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Glide decodes the raw GIF and animates it inside the Instagram button's image view.
		Glide.with(MainActivity.this).asGif().load(R.raw.anigif_360_sample).into(instagramView);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A null data intent ends handling with just a log line, so neither branch below reads
		// from it.
		if(data == null) {
			Log.d(LOG_TAG, String.format("onActivityResult(%d %d)", requestCode, resultCode));
			return;
		}

		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				ClipData clipData = data.getClipData();
				mListFilePath.clear();
				// A single pick arrives in getData with no ClipData, while several picks arrive as
				// ClipData items; either way each URI goes through SdkConfig.getUriFromGallery
				// before entering the list.
				if (clipData == null) {
					String filePath = SdkConfig.getUriFromGallery(getApplicationContext(), data.getData());
					mListFilePath.add(filePath);
				} else {
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						String filePath = SdkConfig.getUriFromGallery(getApplicationContext(), item.getUri());
						mListFilePath.add(filePath);
					}
				}

				if(mListFilePath.size() > 0) {
					Intent intent = new Intent(getApplicationContext(), EditorActivity.class);
					intent.putStringArrayListExtra("filelist", mListFilePath);
					startActivity(intent);
				}
			}
		} else if (requestCode == 200) {  //record case
			// Unlike the pick branch, the list is cleared even when the result is not OK, and a
			// recording keeps the raw content URI string instead of going through
			// getUriFromGallery; a failed recording leaves the list empty so the editor is not
			// opened.
			mListFilePath.clear();
			if (resultCode == RESULT_OK) {
					mListFilePath.add(data.getData().toString());
			}

			if(mListFilePath.size() > 0) {
				Intent intent = new Intent(getApplicationContext(), EditorActivity.class);
				intent.putStringArrayListExtra("filelist", mListFilePath);
				startActivity(intent);
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(mPermissionManager != null){
			mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Set on the first call and not reset here, so each activity instance attempts the device test
	 * at most once even though onResume calls testDevice on every resume.
	 */
	boolean runningTest = false;

	// dialog for device testing.
	LoadingProgressDialog progressDialog;
	void testDevice(){
		if(runningTest){
			Log.d("nsDP", "testDevice is running");
			return;
		}
		runningTest = true;
		DeviceProfile deviceProfile = DeviceProfile.getInstance();
		// A test result already saved in the app's files directory ends the check with no dialog.
		if(deviceProfile.loadTestResult(getApplicationContext().getFilesDir())){
			return;
		}

		progressDialog = new LoadingProgressDialog(this);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// While the transcoding test runs, the dialog ignores outside touches and the activity
		// window ignores all touches; the completion Runnable clears that flag and dismisses the
		// dialog, so the two must stay paired.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		deviceProfile.testTransCodingLimit(ApplicationConfig.getApplicationInstance().getEngine(),
				getApplicationContext().getFilesDir(), new Runnable() {
					@Override
					public void run() {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
						progressDialog.dismiss();
					}
				});
	}


	private void updateSavedStorageButton()
	{
		// The button is shown only when MediaInfoList returns a main thumbnail for the
		// /Movies/nsreverse folder; otherwise it is hidden but keeps its layout space.
		if(MediaInfoList.getInstance(getApplicationContext()).getMainThumbnail("/Movies/nsreverse") != null) {
			btSavedStorage.setVisibility(View.VISIBLE);
		}
		else {
			btSavedStorage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		// Both storage-dependent steps wait until read and write permissions are granted; because
		// this check runs on every resume, returning from the settings page after granting them
		// triggers them.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

			updateSavedStorageButton();
			testDevice();
		}
		super.onResume();
	}

	void inAppReview() {

		manager = ReviewManagerFactory.create(getApplicationContext());
		// requestReviewFlow fetches the ReviewInfo that launchReviewFlow needs, so the two calls
		// must run in this order.
		Task<ReviewInfo> request = manager.requestReviewFlow();
		Log.d(LOG_TAG, "inAppReview start!");
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				Log.d(LOG_TAG, "inAppReview Success!");
				// We can get the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();

				Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
				flow.addOnCompleteListener(task_flow -> {
					if (task_flow.isSuccessful()) {
						Log.d(LOG_TAG, "inAppReview launchReviewFlow Success!!!!");
						// The flow has finished. The API does not indicate whether the user
						// reviewed or not, or even whether the review dialog was shown. Thus, no
						// matter the result, we continue our app flow.
					} else {
						// There was some problem, log the error.
						Log.d(LOG_TAG, "inAppReview launchReviewFlow fail!!!!");
					}
				});
			} else {
				// When the request fails the activity is finished, completing the back press the
				// user started; on success it stays open and the next back press passes straight
				// through because inAppReviewOn is already set.
				Log.d(LOG_TAG, "inAppReview fail!");
				finish();
				// There was some problem, continue regardless of the result.
			}
		}).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(LOG_TAG, "inAppReview fail!="+e);
				finish();
            }
        });
	}

	@Override
	public void onBackPressed() {
		// The review is attempted once, and only after the flow weight exceeds 500. For example,
		// with nothing else adding weight, ten picks at 50 each give exactly 500 and back exits
		// normally, while an eleventh pick makes 550 and the next back press starts the review
		// instead.
		if(inAppReviewOn == true || ApplicationConfig.getApplicationInstance().getFlowWeight() <= 500) {
			super.onBackPressed();
		} else {
			inAppReviewOn = true;
			inAppReview();
		}
	}


	@Override
	protected void onDestroy() {
		// Releases application-wide resources before the framework's own teardown.
		ApplicationConfig.getApplicationInstance().releaseAPP();

		super.onDestroy();
	}

	void invite() {
		Intent sendIntent = new Intent();

		sendIntent.setAction(Intent.ACTION_SEND);
		String msg = "Reverse FXs \n";
		msg = msg + "https://play.google.com/store/apps/details?id=com.quavevik.nseditreverse";

		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		sendIntent.setType("text/plain");

		// A null chooser title leaves the heading to the system; the shared text is the app name
		// followed by its store page.
		startActivity(Intent.createChooser(sendIntent, null));
	}
}
