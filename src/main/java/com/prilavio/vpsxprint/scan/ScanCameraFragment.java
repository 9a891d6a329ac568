/*
 * Starts the system camera to capture one page into the Original subfolder of the scan folder,
 * then reports the result to the host activity. onCreateView builds a numbered, timestamped file
 * path, wraps it in a FileProvider URI and starts the capture. The plain file URI is kept in a
 * field and saved across recreation, so the result can still be matched to its file. A capture
 * that succeeds and decodes is appended to ScanImageActivity.originalUris and passed to
 * onBitmapSelect. Any other result calls onCancel.
 */
package com.prilavio.vpsxprint.scan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxFile;
import com.prilavio.vpsxprint.screens.views.VxInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class ScanCameraFragment extends Fragment {
    private Uri fileUri;
    private ScanInterface scanner;
    private View view;
    private static final int START_CAMERA_REQUEST_CODE = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_scan_camera, container, false);

        // The host activity serves both as the ScanInterface callback and, below, as a
        // ScanImageActivity whose originalUris list sets the image number.
        scanner = (ScanInterface) getActivity();

        if (scanner != null && !(getActivity() instanceof ScanInterface)) {
            getActivity().finish();
            return null;
        }

        // Recreated while the camera app is in front: its picture goes to the file it was given.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
            // Returning here stops a second capture from starting after recreation.
            return view;
        }

        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Bundle bundle = getArguments();
        // Without arguments there is no scan folder, so no capture is started.
        if (bundle == null) return view;
        String scanFolder = bundle.getString("scanFolder");
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Image numbers start at one. With two originals already listed, the new file is named
        // IMG_3_ followed by the timestamp.
        int imageNumber = ((ScanImageActivity) Objects.requireNonNull(getActivity())).originalUris.size() + 1;
        String originalImagePath = scanFolder + "/Original/IMG_" + imageNumber + "_" + timeStamp + ".jpg";
        File file = new File(originalImagePath);
        fileUri = Uri.fromFile(file);

        Uri photoURI;
        try {
            // The camera app gets a content URI for the file instead of a file URI. getUriForFile
            // throws when the path lies outside the provider's roots, and that case shows an error
            // dialog that returns to the main menu.
            photoURI = FileProvider.getUriForFile(getActivity().getApplicationContext(), VxFile.FILE_PROVIDER_AUTHORITY, file);
        } catch (Exception e) {
            new MaterialAlertDialogBuilder(getActivity()).setTitle(R.string.Error).setMessage(e.getMessage())
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VxInterface.returnToMainMenu(getActivity());
                        }
                    }).setCancelable(false).show();
            return null;
        }

        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(imageCaptureIntent, START_CAMERA_REQUEST_CODE);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == START_CAMERA_REQUEST_CODE) {
            // The URI is recorded and reported only if the camera wrote a file that decodes.
            // Otherwise nothing is recorded and onCancel is not called.
            if (fileUri != null) {
                if (fileUri.getPath() != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(fileUri.getPath());
                    if (bitmap != null) {
                        ((ScanImageActivity) Objects.requireNonNull(getActivity())).originalUris.add(fileUri);
                        scanner.onBitmapSelect(fileUri);
                    }
                }
            }
        } else {
            // Reached for a cancelled capture and for any other request code.
            scanner.onCancel();
        }
    }
}
