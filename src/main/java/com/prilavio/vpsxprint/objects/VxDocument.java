/*
 * Describes a stored document and turns the files of the unprinted and printed folders into these
 * records, newest first. The printed flag picks the folder, and name joins it to rebuild the file
 * path. Thumbnails, text previews and unique names all work from that path. Instances are passed
 * between components as Parcelables.
 */
package com.prilavio.vpsxprint.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.prilavio.vpsxprint.Message;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxFile;
import com.prilavio.vpsxprint.file.Directory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A document stored as a file in the unprinted or printed folder: its name, size in bytes (as
 * text), modification date and folder.
 */
public class VxDocument implements Parcelable {

    private static final int THUMBNAIL_WIDTH = 150;
    private static final int THUMBNAIL_TEXT_LENGTH = 400;

    public String name;
    public String size;
    public String date;
    public boolean printed;

    public VxDocument() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    protected VxDocument(Parcel in) {
        name = in.readString();
        size = in.readString();
        date = in.readString();
        printed = in.readByte() != 0;
    }

    public static final Creator<VxDocument> CREATOR = new Creator<VxDocument>() {
        @Override
        public VxDocument createFromParcel(Parcel in) {
            return new VxDocument(in);
        }

        @Override
        public VxDocument[] newArray(int size) {
            return new VxDocument[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(size);
        dest.writeString(date);
        dest.writeByte((byte) (printed ? 1 : 0));
    }

    /** The text after the last dot of the name, without the dot; "" when there is none. */
    public String getExtension() {
        // "a.tar.gz" gives "gz", and a name ending in a dot gives "".
        if (name == null || name.lastIndexOf('.') < 0) return "";
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static String getFileDirectoryFromVxDocument(VxDocument document) {
        return (document.printed ? Directory.printed() : Directory.unprinted()).getPath();
    }

    public static VxFile getFileFromDocumentObject(VxDocument document) {
        if (document == null) return null;
        return new VxFile(getFileDirectoryFromVxDocument(document), document.name);
    }

    public static VxDocument getDocumentFromFile(File file) {
        VxDocument document = new VxDocument();
        document.name = file.getName();
        document.size = String.valueOf(file.length());
        document.date = DateFormat.getDateInstance().format(new Date(file.lastModified()));
        // Only a parent path exactly equal to the printed folder marks the document printed; every
        // other folder counts as unprinted.
        document.printed = file.getParentFile() != null
                && file.getParentFile().getPath().equals(Directory.printed().getPath());
        return document;
    }

    public static List<VxDocument> getUnprintedDocumentsList() {
        return getDocumentsList(Directory.unprinted());
    }

    public static List<VxDocument> getPrintedDocumentsList() {
        return getDocumentsList(Directory.printed());
    }

    /** The files of a folder, newest first. */
    private static List<VxDocument> getDocumentsList(File directory) {
        List<VxDocument> documents = new ArrayList<>();
        // Subfolders are skipped; listFiles gives null when the folder is missing or unreadable,
        // and then the list is empty.
        File[] files = directory.listFiles(File::isFile);
        if (files == null) return documents;
        // Compares b before a so that the newest modification time comes first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            documents.add(getDocumentFromFile(file));
        }
        return documents;
    }

    /** The size as "512 B", "1.5 KB" or "2.3 MB"; "" when the size is unknown. */
    public static String formatDocumentSize(VxDocument document) {
        long bytes;
        try {
            // A null or non-numeric size falls into the catch and shows as blank.
            bytes = Long.parseLong(document.size);
        } catch (Exception e) {
            return "";
        }
        if (bytes < 1024) return bytes + " B";
        // 1536 bytes give "1.5 KB"; Locale.US keeps the decimal point whatever the device locale.
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * A name not yet taken in the unprinted or printed folder: "a.pdf", then "a(1).pdf",
     * "a(2).pdf"... A null or empty name is returned as is.
     */
    public static String getUniqueDocumentName(String name) {
        if (name == null || name.isEmpty()) return name;
        int dot = name.lastIndexOf('.');
        // dot > 0 means a leading-dot name such as ".cfg" has no extension and becomes ".cfg(1)".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Both folders are checked, so a name taken in either is skipped; each candidate is built
        // from the original base, giving "a(2).pdf" rather than "a(1)(2).pdf".
        for (int i = 1; new File(Directory.unprinted(), candidate).exists()
                || new File(Directory.printed(), candidate).exists(); i++) {
            candidate = base + "(" + i + ")" + ext;
        }
        return candidate;
    }

    /**
     * A picture of the document: the first page of a PDF or the image itself, THUMBNAIL_WIDTH
     * pixels wide unless fullSize; the generic document picture for other files.
     */
    public Bitmap getThumbnail(Context context, boolean fullSize) {
        VxFile file = getFileFromDocumentObject(this);
        Bitmap bitmap = null;
        try {
            if (getExtension().equalsIgnoreCase("pdf")) {
                // try-with-resources closes the page before the renderer, which must happen
                // because a renderer allows only one open page.
                try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                     PdfRenderer.Page page = renderer.openPage(0)) {
                    int width = fullSize ? page.getWidth() : THUMBNAIL_WIDTH;
                    // Keeps the page's aspect ratio with integer math: a 612x792 page at width 150
                    // gives 150*792/612 = 194 pixels high.
                    bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                    // Rendering draws only page content, so without the white fill the background
                    // would stay transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // First pass with inJustDecodeBounds: only outWidth and outHeight are filled and
                // no pixels are decoded.
                BitmapFactory.decodeFile(file.getPath(), options);
                // A 1200-pixel-wide image gives 1200/150 = 8; when the bounds pass failed,
                // outWidth is negative and the max keeps the sample at 1.
                options.inSampleSize = fullSize ? 1 : Math.max(1, options.outWidth / THUMBNAIL_WIDTH);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            }
        } catch (Exception e) {
            Message.logException("VxDocument", "getThumbnail " + name, e);
        }
        if (bitmap == null) {
            // Reached when an exception was thrown or decodeFile gave null for a file that is
            // neither PDF nor a decodable image.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.document_generic);
        }
        return bitmap;
    }

    /** The start of a text document, for its preview. */
    public String getThumbnailText() {
        byte[] buffer = new byte[THUMBNAIL_TEXT_LENGTH];
        try (InputStream in = new FileInputStream(getFileFromDocumentObject(this))) {
            // A single read may return fewer than 400 bytes; an empty file returns -1, which
            // becomes 0 and an empty string.
            int read = Math.max(0, in.read(buffer));
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Message.logException("VxDocument", "getThumbnailText " + name, e);
            return "";
        }
    }

    public Drawable getGenericThumbnail(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.document_generic);
    }
}
