/*
 * Lets the user add a video, with a title, description and duration, either by picking a local
 * file that is sent in chunks or by submitting a link, tagged with a device ID from the launching
 * intent. For a file, the picked content URI is copied to the app cache and cut into 5 MB chunks.
 * Three workers pull chunk indices from a shared counter and post them with retries, and a merge
 * request then carries the metadata. For a link, one request with the URL goes straight to the
 * merge endpoint. Network work runs on background executors, and view changes are posted back to
 * the UI thread through updateProgressSafe and resetUploadButton.
 */
package com.example.pstvcm;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadloadVideoActivity extends AppCompatActivity {

    /**
     * Both endpoint URLs are built from this base, and the chunk, merge and link requests each
     * post a multipart form to one of them.
     */
    private static final String BASE_URL = "https://media-host.example/";
    private static final String UPLOAD_CHUNKS_URL = BASE_URL + "upload_chunkss.php";
    private static final String MERGE_CHUNKS_URL = BASE_URL + "merge_chunkss.php";

    /**
     * Chunk length in bytes is 5,242,880. A 12 MB file (12,582,912 bytes) gives ceil(2.4) = 3
     * chunks, the last one 2,097,152 bytes.
     */
    private static final int CHUNK_SIZE = 5 * 1024 * 1024; // 5 MB
    /**
     * This is the thread count of uploadExecutor and of each upload's chunk pool, and the number
     * of chunk workers submitted, so at most three chunk requests are in flight per upload.
     */
    private static final int PARALLEL_UPLOADS = 3;
    /**
     * This counts attempts per chunk, the first try included. With the 2000 ms × attempt backoff,
     * a chunk that keeps failing waits 2+4+6+8 = 20 s in total before its fifth and last try.
     */
    private static final int MAX_RETRIES = 5;

    private ImageButton btnBack;
    private LinearLayout videoDropZone;
    private TextView txtSelectedFile;

    private EditText edtVideoTitle;
    private EditText edtDescription;
    private EditText edtDuration;
    private EditText edtVideoUrl;

    private RadioGroup uploadMethodGroup;
    private RadioButton radioFile;
    private RadioButton radioUrl;

    private LinearLayout uploadProgressContainer;
    private ProgressBar uploadProgress;
    private TextView txtUploadStatus;
    private TextView txtUploadPercent;

    private Button btnUpload;

    /**
     * It stays empty until onCreate reads the intent extra. validateForm refuses to upload while
     * it is empty, and every chunk, merge and link request sends it as the deviceid field.
     */
    private String deviceId = "";
    /**
     * Set by the picker callback and read by validateForm and the background file upload; it stays
     * null until a video is picked.
     */
    private Uri selectedVideoUri;

    /**
     * One client is shared by all chunk workers and by the merge and link requests. The long read
     * and write timeouts leave room for a 5 MB chunk body on a slow connection.
     */
    private final OkHttpClient httpClient =
            new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();

    /**
     * Runs each whole upload, file or link, off the UI thread. The chunk pool is separate, so this
     * outer task can block waiting on its workers without taking their threads.
     */
    private final ExecutorService uploadExecutor =
            Executors.newFixedThreadPool(PARALLEL_UPLOADS);

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. The GetContent contract hands back null when the user backs out of
     * the picker.
     */
    private final ActivityResultLauncher<String> videoPicker =
            registerForActivityResult(
                    new ActivityResultContracts.GetContent(),
                    uri -> {
                        // A cancelled pick leaves any earlier selection and its label as they
                        // were.
                        if (uri == null) return;

                        selectedVideoUri = uri;

                        // getFileName can return null when the URI has neither a display name nor
                        // a last path segment, so a generic label is shown instead.
                        String fileName = getFileName(uri);
                        if (fileName == null || fileName.trim().isEmpty()) {
                            fileName = "Video selected";
                        }

                        txtSelectedFile.setText(fileName);
                        txtSelectedFile.setTextColor(0xFFFFFFFF);
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadload_video);

        // A missing extra yields null, which is normalized to the empty string; validateForm then
        // blocks the upload.
        if (getIntent() != null) {
            deviceId = getIntent().getStringExtra("DEVICE_ID");
            if (deviceId == null) deviceId = "";
        }

        // Views must be looked up before the setup methods below attach listeners, or those calls
        // would hit null fields.
        initializeViews();
        setupBackButton();
        setupVideoPicker();
        setupUploadMethod();
        setupUploadButton();
    }

    private void initializeViews() {
        btnBack = findViewById(R.id.btnBack);

        videoDropZone = findViewById(R.id.videoDropZone);
        txtSelectedFile = findViewById(R.id.txtSelectedFile);

        edtVideoTitle = findViewById(R.id.edtVideoTitle);
        edtDescription = findViewById(R.id.edtDescription);
        edtDuration = findViewById(R.id.edtDuration);
        edtVideoUrl = findViewById(R.id.edtVideoUrl);

        uploadMethodGroup = findViewById(R.id.uploadMethodGroup);
        radioFile = findViewById(R.id.radioFile);
        radioUrl = findViewById(R.id.radioUrl);

        uploadProgressContainer = findViewById(R.id.uploadProgressContainer);
        uploadProgress = findViewById(R.id.uploadProgress);
        txtUploadStatus = findViewById(R.id.txtUploadStatus);
        txtUploadPercent = findViewById(R.id.txtUploadPercent);

        btnUpload = findViewById(R.id.btnUpload);
    }

    private void setupBackButton() {
        btnBack.setOnClickListener(v -> finish());
    }

    private void setupVideoPicker() {
        videoDropZone.setOnClickListener(v -> videoPicker.launch("video/*"));
    }

    /**
     * Switching mode only shows or hides inputs. A picked URI or typed URL is kept, and
     * validateForm and startUpload decide by which radio button is checked.
     */
    private void setupUploadMethod() {
        uploadMethodGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radioFile) {
                videoDropZone.setVisibility(View.VISIBLE);
                txtSelectedFile.setVisibility(View.VISIBLE);
                edtVideoUrl.setVisibility(View.GONE);
            } else if (checkedId == R.id.radioUrl) {
                videoDropZone.setVisibility(View.GONE);
                txtSelectedFile.setVisibility(View.GONE);
                edtVideoUrl.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupUploadButton() {
        // Validation runs on the UI thread and stops at the first problem, so at most one field
        // error or toast appears per click.
        btnUpload.setOnClickListener(v -> {
            if (!validateForm()) return;
            startUpload();
        });
    }

    /**
     * Checks title, description and duration, then the input of the checked mode, then the device
     * ID, returning false at the first failure after flagging the field or showing a toast. Text
     * is trimmed, so whitespace-only input counts as empty.
     */
    private boolean validateForm() {
        String title = edtVideoTitle.getText().toString().trim();
        String description = edtDescription.getText().toString().trim();
        String duration = edtDuration.getText().toString().trim();

        if (TextUtils.isEmpty(title)) {
            edtVideoTitle.setError("Enter video title");
            edtVideoTitle.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(description)) {
            edtDescription.setError("Enter video description");
            edtDescription.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(duration)) {
            edtDuration.setError("Enter video duration");
            edtDuration.requestFocus();
            return false;
        }

        // In file mode only the presence of a picked URI is checked. Whether it can be opened or
        // sized is found out later on the worker thread.
        if (radioFile.isChecked() && selectedVideoUri == null) {
            Toast.makeText(this, "Please select a video", Toast.LENGTH_LONG).show();
            return false;
        }

        if (radioUrl.isChecked()) {
            String videoUrl = edtVideoUrl.getText().toString().trim();

            if (TextUtils.isEmpty(videoUrl)) {
                edtVideoUrl.setError("Enter video URL");
                edtVideoUrl.requestFocus();
                return false;
            }
        }

        if (TextUtils.isEmpty(deviceId)) {
            Toast.makeText(this, "Device ID is missing", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void startUpload() {
        // Disabling the button keeps a second click from starting another upload while this one
        // runs. resetUploadButton is the only place that enables it again.
        btnUpload.setEnabled(false);
        btnUpload.setText("Uploading...");

        uploadProgressContainer.setVisibility(View.VISIBLE);
        uploadProgress.setMax(100);
        uploadProgress.setProgress(0);
        txtUploadPercent.setText("0%");
        txtUploadStatus.setText("Preparing upload...");

        // Any state other than file mode takes the URL path.
        if (radioFile.isChecked()) {
            uploadSelectedVideo();
        } else {
            uploadVideoUrl();
        }
    }

    /**
     * Runs the file path on uploadExecutor: it copies the picked video to the cache, uploads its
     * chunks in parallel, waits for all of them, asks the server to merge, and reports the result.
     * An exception from any step lands in the single catch, which stops the chunk pool, deletes
     * the cache copy and re-enables the button.
     */
    private void uploadSelectedVideo() {
        uploadExecutor.execute(() -> {
            // Set once made, so that a failed upload removes its cache copy and stops its workers.
            File tempFile = null;
            java.util.concurrent.ExecutorService chunkExecutor = null;
            try {
                InputStream inputStream =
                        getContentResolver().openInputStream(selectedVideoUri);

                if (inputStream == null) {
                    throw new IOException("Unable to open selected video.");
                }

                // The size comes from the provider's SIZE column, not from the copied bytes. Both
                // -1 (unknown) and 0 (empty file) stop the upload here, and the chunk count and
                // offsets below rely on this figure matching the copy.
                long totalSize = getFileSize(selectedVideoUri);

                if (totalSize <= 0) {
                    // The stream is closed by hand here because the try-with-resources that would
                    // own it has not been entered yet.
                    inputStream.close();
                    throw new IOException("Unable to determine video size.");
                }

                String fileName = getFileName(selectedVideoUri);

                // Without a usable name the server is given a timestamped .mp4 name, so merge
                // always gets a non-empty fileName.
                if (fileName == null || fileName.trim().isEmpty()) {
                    fileName = "video_" + System.currentTimeMillis() + ".mp4";
                }

                String description = getText(edtDescription);
                String title = getText(edtVideoTitle);
                String duration = getText(edtDuration);

                // The ID joins a millisecond time and a dash-free UUID. It groups this upload's
                // chunks and merge request and also names the cache file, so two uploads do not
                // write to the same copy.
                String fileId = "android_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
                // Ceiling division means 10,485,760 bytes gives exactly 2 chunks, and one byte
                // more gives 3.
                int totalChunks = (int) Math.ceil((double) totalSize / CHUNK_SIZE);

                updateProgressSafe(0, "Starting upload...");

                // Copy selected video to app cache first.
                tempFile = new File(getCacheDir(), fileId);

                // Copying to a local file first lets each chunk be read by offset with
                // RandomAccessFile, which a content stream cannot do. The resource list closes
                // both the provider stream and the file even if the copy throws.
                try (InputStream input = inputStream;
                     FileOutputStream fos = new FileOutputStream(tempFile)) {
                    byte[] readBuffer = new byte[1024 * 1024];
                    int read;

                    while ((read = input.read(readBuffer)) != -1) {
                        fos.write(readBuffer, 0, read);
                    }
                }

                // Counts server-confirmed chunks across workers for the progress bar. It is
                // separate from currentChunk, which counts indices handed out.
                AtomicInteger uploadedChunks = new AtomicInteger(0);

                // A fresh pool per upload, so shutdownNow in the catch interrupts only this
                // upload's workers.
                chunkExecutor =
                        java.util.concurrent.Executors.newFixedThreadPool(PARALLEL_UPLOADS);

                // The outer thread keeps these so it can block on each worker and receive any
                // exception a worker throws.
                java.util.List<java.util.concurrent.Future<?>> futures = new java.util.ArrayList<>();

                // Shared by all workers so each chunk index is taken exactly once
                java.util.concurrent.atomic.AtomicInteger currentChunk =
                        new java.util.concurrent.atomic.AtomicInteger(0);

                // Upload chunks in parallel from the same temp file copy
                for (int j = 0; j < PARALLEL_UPLOADS; j++) {

                    // Lambdas can only capture effectively final locals, and tempFile is assigned
                    // twice, so it is copied into a final variable first.
                    final File chunkFile = tempFile;

                    // Each worker loops, taking the next index from the shared counter until it
                    // passes the last chunk. With three workers and 3 chunks, each takes one
                    // index, and its next getAndIncrement returns 3 or more, ending its loop.
                    futures.add(chunkExecutor.submit(() -> {
                        int chunkIndex;

                        while ((chunkIndex = currentChunk.getAndIncrement()) < totalChunks) {

                            boolean uploaded = uploadChunkWithRetry(
                                    chunkFile,
                                    chunkIndex,
                                    totalChunks,
                                    fileId,
                                    title,
                                    description,
                                    duration,
                                    uploadedChunks,
                                    totalSize
                            );

                            // A chunk that used up its retries ends this worker with an unchecked
                            // exception, since a Runnable body cannot throw IOException;
                            // future.get later rethrows it wrapped in an ExecutionException. The
                            // other workers keep taking indices until all are handed out or the
                            // pool is stopped.
                            if (!uploaded) {
                                throw new RuntimeException(
                                        new IOException(
                                                "CHUNK UPLOAD FAILED\n" +
                                                        "Chunk: " + chunkIndex + "\n" +
                                                        "The server rejected the chunk.\n" +
                                                        "Check upload_chunks.php response."
                                        )
                                );
                            }
                        }
                    }));
                }

                // Wait until all parallel chunks are finished
                for (java.util.concurrent.Future<?> future : futures) {
                    // Futures are awaited in list order, so a failure in a later worker surfaces
                    // once the earlier ones finish. get also throws if this thread is interrupted,
                    // which sends control to the catch.
                    future.get();
                }

                // All workers are done by this point, and shutdown lets the pool's threads end
                // instead of idling.
                chunkExecutor.shutdown();

                // Chunk progress tops out at 98, so 99 marks the merge step and 100 is kept for a
                // confirmed merge.
                updateProgressSafe(99, "All chunks uploaded. Merging video...");

                boolean merged = mergeChunks(
                        fileId,
                        fileName,
                        totalSize,
                        description,
                        duration,
                        title
                );

                // The cache copy is deleted before the merge result is checked, so it is gone
                // whether the merge succeeds or fails.
                if (tempFile.exists()) {
                    tempFile.delete();
                }

                // mergeChunks either returns true or throws, so a refused merge reaches the catch
                // through its own exception carrying the server's message.
                if (!merged) {
                    throw new IOException("Video merge failed.");
                }

                updateProgressSafe(100, "Video uploaded successfully.");

                runOnUiThread(() -> {
                    Toast.makeText(
                            this,
                            "Video uploaded successfully",
                            Toast.LENGTH_LONG
                    ).show();

                    resetUploadButton();
                });

            } catch (Exception e) {
                e.printStackTrace();

                // chunkExecutor is still null if the failure came before the chunk phase.
                // shutdownNow interrupts the workers, which ends any retry sleep with false.
                if (chunkExecutor != null) {
                    chunkExecutor.shutdownNow();
                }
                // delete on a file that was never written or was already removed just returns
                // false, so no existence check is needed.
                if (tempFile != null) {
                    tempFile.delete();
                }

                // The bar drops back to 0 while the message stays on screen. e.getMessage can be
                // null, hence the fallback text.
                updateProgressSafe(
                        0,
                        "Upload failed: " +
                                (e.getMessage() != null ? e.getMessage() : "Unknown error")
                );

                runOnUiThread(() -> {
                    Toast.makeText(
                            this,
                            "Upload failed: " +
                                    (e.getMessage() != null ? e.getMessage() : "Unknown error"),
                            Toast.LENGTH_LONG
                    ).show();

                    resetUploadButton();
                });
            }
        });
    }
    /**
     * Reads chunk chunkIndex from the cache copy and posts it with fileId, deviceid and index,
     * trying up to MAX_RETRIES times. It returns true once the server confirms the chunk, and
     * false when attempts run out or the thread is interrupted.
     */
    private boolean uploadChunkWithRetry(
            File tempFile,
            int chunkIndex,
            int totalChunks,
            String fileId,
            String title,
            String description,
            String duration,
            AtomicInteger uploadedChunks,
            long totalSize
    ) {
        int attempt = 1;

        while (attempt <= MAX_RETRIES) {
            try {
                // Offsets are computed as long so they do not overflow past 2 GB. For chunk 2 of a
                // 12 MB file, the start is 10,485,760, 2,097,152 bytes remain, and min trims the
                // last chunk to that size.
                long chunkStart = (long) chunkIndex * CHUNK_SIZE;
                long bytesRemaining = totalSize - chunkStart;
                int currentChunkSize = (int) Math.min(CHUNK_SIZE, bytesRemaining);

                byte[] chunkBuffer = new byte[currentChunkSize];

                int totalBytesRead = 0;

                // Each attempt opens its own RandomAccessFile, so parallel workers never share a
                // file pointer and a retry re-reads the chunk from disk.
                try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(tempFile, "r")) {
                    raf.seek(chunkStart);

                    // read may return fewer bytes than asked for, so the loop runs until the chunk
                    // is full or the file ends early.
                    while (totalBytesRead < currentChunkSize) {
                        int bytesRead = raf.read(
                                chunkBuffer,
                                totalBytesRead,
                                currentChunkSize - totalBytesRead
                        );

                        if (bytesRead == -1) break;

                        totalBytesRead += bytesRead;
                    }
                }

                // A short read means the copy is smaller than the provider-reported size. It
                // counts as a failed attempt and is retried like a network error.
                if (totalBytesRead != currentChunkSize) {
                    throw new IOException("Could not read complete chunk " + chunkIndex);
                }

                RequestBody chunkBody = RequestBody.create(
                        MediaType.parse("application/octet-stream"),
                        chunkBuffer
                );

                // fileId and index identify this chunk in the form, and the part's file name
                // carries the index as well.
                MultipartBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("chunk", "chunk_" + chunkIndex, chunkBody)
                        .addFormDataPart("fileId", fileId)
                        .addFormDataPart("deviceid", deviceId)
                        .addFormDataPart("index", String.valueOf(chunkIndex))
                        .build();

                Request request = new Request.Builder()
                        .url(UPLOAD_CHUNKS_URL)
                        .post(body)
                        .build();

                // execute blocks this worker until the response arrives, and the try closes the
                // response afterwards.
                try (Response response = httpClient.newCall(request).execute()) {

                    String responseText = response.body() != null
                            ? response.body().string()
                            : "";

                    Log.d(
                            "UPLOAD_CHUNK",
                            "Chunk " + chunkIndex + " HTTP " + response.code() +
                                    ": " + responseText
                    );

                    if (!response.isSuccessful()) {
                        throw new IOException(
                                "HTTP " + response.code() + ": " + responseText
                        );
                    }

                    // Besides a 2xx code, the body must contain "uploaded" in any letter case; any
                    // other reply counts as a failed attempt and is retried.
                    if (!responseText.toLowerCase().contains("uploaded")) {
                        throw new IOException(
                                "Server response: " + responseText
                        );
                    }

                    // The count rises only after the server confirms, so a chunk that needed
                    // retries is counted once. The bar spans 0 to 98 over the chunks: 2 of 3 done
                    // gives round(65.33) = 65.
                    int completed = uploadedChunks.incrementAndGet();

                    int percent = (int) Math.round(
                            (completed * 98.0) / totalChunks
                    );

                    updateProgressSafe(
                            percent,
                            "Uploading chunk " + (chunkIndex + 1) + " of " + totalChunks
                    );

                    return true;
                }

            } catch (Exception e) {
                String errorText =
                        e.getMessage() != null ? e.getMessage() : "Unknown error";

                Log.e(
                        "UPLOAD_CHUNK",
                        "Chunk " + chunkIndex + " attempt " + attempt + " failed: " + errorText,
                        e
                );

                // On the fifth failed attempt the error is shown and false is returned without
                // another sleep.
                if (attempt >= MAX_RETRIES) {
                    runOnUiThread(() -> {
                        txtUploadStatus.setText(
                                "Chunk " + chunkIndex + " failed: " + errorText
                        );

                        Toast.makeText(
                                this,
                                errorText,
                                Toast.LENGTH_LONG
                        ).show();
                    });

                    return false;
                }

                // A percent of -1 leaves the bar where it is and only changes the status text.
                updateProgressSafe(
                        -1,
                        "Retrying chunk " + (chunkIndex + 1) + "..."
                );

                try {
                    // Linear backoff waits 2 s after the first failure, 4 s after the second, and
                    // so on. An interrupt, as sent by shutdownNow, ends the chunk with false and
                    // keeps the thread's interrupt flag set.
                    Thread.sleep(2000L * attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }

                attempt++;
            }
        }

        // Java needs a return after the loop because its condition is not constant, but every path
        // inside the loop returns first.
        return false;
    }
    /**
     * Posts the metadata with fileId, name and size to the merge endpoint after every chunk is
     * confirmed, with tid and videourl sent empty; uploadVideoUrl posts to the same endpoint with
     * an empty fileId and the link filled in. It returns true only for a JSON reply whose status
     * is success in any case, and throws for every other outcome.
     */
    private boolean mergeChunks(
            String fileId,
            String fileName,
            long fileSize,
            String description,
            String duration,
            String title
    ) throws Exception {
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("fileId", fileId)
                .addFormDataPart("fileName", fileName)
                .addFormDataPart("fileSize", String.valueOf(fileSize))
                .addFormDataPart("description", description)
                .addFormDataPart("duration", duration)
                .addFormDataPart("title", title)
                .addFormDataPart("tid", "")
                .addFormDataPart("videourl", "")
                .addFormDataPart("deviceid", deviceId)
                .build();

        Request request = new Request.Builder()
                .url(MERGE_CHUNKS_URL)
                .post(body)
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            String responseText = response.body() != null
                    ? response.body().string()
                    : "";

            if (!response.isSuccessful()) {
                throw new IOException(
                        "Merge HTTP " + response.code() + ": " + responseText
                );
            }

            // An empty body is rejected here so the error says so, rather than failing inside the
            // JSON parser.
            if (responseText.trim().isEmpty()) {
                throw new IOException("Empty response from merge_chunks.php");
            }

            // A body that is not a JSON object makes the constructor throw JSONException, which
            // reaches the caller's catch. optString yields "" for missing keys.
            org.json.JSONObject responseJson = new org.json.JSONObject(responseText);
            String status = responseJson.optString("status", "");
            String message = responseJson.optString("message", "");

            if (!"success".equalsIgnoreCase(status)) {
                throw new IOException(
                        message.isEmpty()
                                ? "Server rejected video merge."
                                : message
                );
            }

            return true;
        }
    }

    /**
     * The link is read on the UI thread before the task starts. The task posts it to the merge
     * endpoint with an empty fileId and fileName and a fileSize of 0, and succeeds only on a JSON
     * reply with status success.
     */
    private void uploadVideoUrl() {
        String videoUrlText = edtVideoUrl.getText().toString().trim();

        uploadExecutor.execute(() -> {
            try {
                String title = getText(edtVideoTitle);
                String description = getText(edtDescription);
                String duration = getText(edtDuration);

                // No file bytes are sent on this path, so the bar jumps to a fixed 20 while the
                // single request runs.
                updateProgressSafe(20, "Submitting video URL...");

                MultipartBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("fileId", "")
                        .addFormDataPart("fileName", "")
                        .addFormDataPart("fileSize", "0")
                        .addFormDataPart("description", description)
                        .addFormDataPart("duration", duration)
                        .addFormDataPart("title", title)
                        .addFormDataPart("tid", "")
                        .addFormDataPart("videourl", videoUrlText)
                        .addFormDataPart("deviceid", deviceId)
                        .build();

                Request request = new Request.Builder()
                        .url(MERGE_CHUNKS_URL)
                        .post(body)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseText = response.body() != null
                            ? response.body().string()
                            : "";

                    if (!response.isSuccessful()) {
                        throw new IOException(
                                "HTTP " + response.code() + ": " + responseText
                        );
                    }

                    // There is no empty-body check here, so an empty or non-JSON reply makes the
                    // parser throw and lands in the catch.
                    org.json.JSONObject responseJson = new org.json.JSONObject(responseText);
                    String status = responseJson.optString("status", "");
                    String message = responseJson.optString("message", "");

                    if (!"success".equalsIgnoreCase(status)) {
                        throw new IOException(
                                message.isEmpty()
                                        ? "URL submission failed."
                                        : message
                        );
                    }
                }

                updateProgressSafe(100, "Video URL submitted successfully.");

                runOnUiThread(() -> {
                    Toast.makeText(
                            this,
                            "Video submitted successfully",
                            Toast.LENGTH_LONG
                    ).show();

                    resetUploadButton();
                });

            } catch (Exception e) {
                e.printStackTrace();

                updateProgressSafe(
                        0,
                        "Upload failed: " + (e.getMessage() != null ? e.getMessage() : "Unknown error")
                );

                runOnUiThread(() -> {
                    Toast.makeText(
                            this,
                            "Upload failed: " + (e.getMessage() != null ? e.getMessage() : "Unknown error"),
                            Toast.LENGTH_LONG
                    ).show();

                    resetUploadButton();
                });
            }
        });
    }

    /**
     * Asks the content provider for DISPLAY_NAME, but only for content URIs. For other schemes, a
     * missing column, an empty cursor or a query error, it falls back to the URI's last path
     * segment, which may itself be null.
     */
    private String getFileName(Uri uri) {
        String result = null;

        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (result == null) {
            result = uri.getLastPathSegment();
        }

        return result;
    }

    /**
     * Returns the provider's SIZE column, or -1 when the query fails, returns no row or lacks the
     * column. The caller treats any value not above zero as unusable.
     */
    private long getFileSize(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0) {
                    return cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Trims the same way validateForm does, so the values sent match what was checked.
     */
    private String getText(EditText editText) {
        if (editText == null) return "";
        return editText.getText().toString().trim();
    }

    /**
     * Callable from any thread because all view work is posted to the UI thread. A negative
     * percent keeps the bar and label unchanged, and a null status keeps the text.
     */
    private void updateProgressSafe(int percent, String status) {
        runOnUiThread(() -> {
            if (percent >= 0) {
                uploadProgress.setProgress(percent);
                txtUploadPercent.setText(percent + "%");
            }

            if (status != null) {
                txtUploadStatus.setText(status);
            }
        });
    }

    /**
     * The change is posted to the UI thread, so background code can call this directly. It
     * re-enables the button that startUpload disabled.
     */
    private void resetUploadButton() {
        runOnUiThread(() -> {
            btnUpload.setEnabled(true);
            btnUpload.setText("Upload Video");
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts an upload still running on this pool. If that task is waiting in
        // future.get, the interrupt makes it throw, and its catch then stops the chunk pool too.
        uploadExecutor.shutdownNow();
    }
}
