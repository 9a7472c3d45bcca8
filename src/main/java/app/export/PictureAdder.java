/*
 * Imports image files into an album and decodes their previews, in both cases using one thread per
 * file. Callers set the album key, the maximum size and the finish listener first. addFiles then
 * runs an AddFilesTask, which drops files whose names already exist in the album, checks with the
 * repository that the new paths fit, and starts one AddFileThread per remaining file. The task
 * waits for all of those threads before onDone reports the outcome. startProcessing decodes a
 * sampled, EXIF-rotated thumbnail for each file into ImageHolder objects, and a synchronized
 * ProgressCounter shared by the threads of one run drives progress reporting.
 */
package app.export;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.nerenaapps.picno.R;

import app.export.callback.OnFinishListener;
import app.error.ErrorNotifier;
import app.exception.ResourceException;
import app.image.model.ImageHolder;
import app.media.util.BitmapUtils;
import app.repository.PictureRepository;
import app.task.AddProgressTask;
import app.task.LoadPictureTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nerenaapps.com.pictexter.sl.dto.VGalleryPicture;
import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class PictureAdder {
    private String pictureDirKey;
    /**
     * Stays at 0 until setSize is called; both the repository add and the thumbnail decoder
     * receive these values.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;
    /**
     * Set by doWork to the filtered list. startThreads and onDone both read it, so it is state
     * shared with the running task.
     */
    private List<File> files;
    private PictureRepository database;
    private OnFinishListener controller;
    private Activity activity;

    public PictureAdder(Activity activity,PictureRepository database){
        this.activity = activity;
        this.database = database;
    }

    /**
     * Runs on worker threads. A ResourceException becomes a toast; any other exception is passed
     * to the main thread. The directory is looked up by key on every call.
     */
    private void addPicture(File file){
        try {
            VPictureDir pictureDir = database.getPictureDir(pictureDirKey);
            database.addPicture(pictureDir.getPath(), file, true, maxWidth, maxHeight);
        }
        catch(ResourceException ex){
            ErrorNotifier.logAndToast(ex.getMessageId(), ex);
        }
        catch(Exception ex){
            ErrorNotifier.rethrowOnMainThread(ex);
        }
    }

    /**
     * The task's own files field holds the caller's unfiltered list, while the outer files field
     * holds the filtered one. success records whether the paths fit, and failed records whether
     * doWork hit an exception.
     */
    private class AddFilesTask extends AddProgressTask {
        private Thread[] threads;
        private boolean success;
        private boolean failed;
        private ArrayList<File> files;

        AddFilesTask(ArrayList<File> files){
            this.files = files;
        }

        /**
         * Waits for every started thread, so doWork, and therefore onDone, finishes only after all
         * adds have ended. An interrupt is passed to the main thread, and the loop then moves on
         * to the next thread.
         */
        private void joinThreads(){
            if(threads != null) {
                for (Thread thread : threads) {
                    if (thread != null) {
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            ErrorNotifier.rethrowOnMainThread(e);
                        }
                    }
                }
            }
        }
        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public void doWork(AddProgressWorker callback) {
            try {

                if (files.size() > 0) {
                    PictureAdder.this.files = filterNewFiles(files);
                    // The length check covers the whole filtered list before any thread starts; if
                    // it fails, nothing is added.
                    success = database.canFitPaths(pictureDirKey, PictureAdder.this.files);
                    if (success) {
                        // Creates one thread per file with no upper limit, so 50 new files start
                        // 50 threads at once.
                        threads = new Thread[PictureAdder.this.files.size()];
                        startThreads(callback, threads);
                        joinThreads();
                    }
                }
            }
            catch (ResourceException ex) {
                failed = true;
                ErrorNotifier.logAndToast(ex.getMessageId(), ex);
            }
            catch(Exception ex){
                failed = true;
                ErrorNotifier.rethrowOnMainThread(ex);
            }
        }

        @Override
        public void onDone() {
            // An error in doWork has been shown already.
            if(failed) {
                return;
            }
            // success stays false when the fit check fails, so that message comes first. With
            // success true, a non-empty filtered list calls the listener. An empty filtered list
            // means every chosen file was already in the album; for example, three chosen files
            // that are all present produce the nothing-to-add toast.
            if(!success) {
                ErrorNotifier.logAndToast(R.string.no_pictures_will_be_added_because_file_paths_will_be_too_long, null);
            }
            else if(PictureAdder.this.files.size() > 0){
                controller.onFinish();
            }
            else if(files.size() > 0 && PictureAdder.this.files.size() == 0){
                ErrorNotifier.logAndToast(R.string.nothing_to_add, null);
            }
            else if(files.size() == 0){
                ErrorNotifier.logAndToast(R.string.no_pictures, null);
            }
        }
    }

    /**
     * Every thread gets the total and one shared counter, so progress values follow the order in
     * which threads finish, not file order.
     */
    private void startThreads(AddProgressTask.AddProgressWorker callback, Thread[] threads){
        ProgressCounter counter = new ProgressCounter();
        for(int i=0;i<files.size();i++) {
            AddFileThread thread = new AddFileThread(counter, i, callback, files.get(i), files.size());
            threads[i] = thread;
            thread.start();
        }
    }

    /**
     * Wraps each file's absolute path in a VGalleryPicture for the processing threads.
     */
    private List<VGalleryPicture> toGalleryPictures(File[] files){
        ArrayList<VGalleryPicture> picFiles = new ArrayList<VGalleryPicture>();
        for(File file: files){
            VGalleryPicture pic = new VGalleryPicture();
            pic.setPath(file.getAbsolutePath());
            picFiles.add(pic);
        }
        return picFiles;
    }

    /**
     * Compares names without regard to case against pictures already stored in the album, so
     * "IMG.JPG" and "img.jpg" count as the same. Duplicates within the input list are all kept.
     */
    private ArrayList<File> filterNewFiles(ArrayList<File> files) throws Exception {
        List<VPicture> existingPics = database.getPictures(pictureDirKey);
        boolean exists = false;
        ArrayList<File> filteredFiles = new ArrayList<File>();

        // A nested scan, so its cost grows with the number of new files times the number of stored
        // pictures.
        for(File file: files) {
            exists = false;
            for (VPicture pic : existingPics) {
                if (pic.getFileName().toLowerCase().equals(file.getName().toLowerCase())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                filteredFiles.add(file);
            }
        }

        return filteredFiles;
    }

    /**
     * Decodes by sampling down to maxWidth by maxHeight, then rotates by the file's EXIF data. An
     * error before the setters is passed to the main thread and leaves the holder without a
     * thumbnail or file.
     */
    private void processPicture(ImageHolder result, String path){
        try {
            File file = new File(path);
            Bitmap bitmap = BitmapUtils.decodeSampled(file.getAbsolutePath(), maxWidth, maxHeight);
            bitmap = BitmapUtils.rotateByExif(bitmap, file.getAbsolutePath());
            result.setThumbnail(bitmap);
            result.setFile(file);
        }
        catch(Exception ex){
            ErrorNotifier.rethrowOnMainThread(ex);
        }
    }

    private class AddFileThread extends Thread {

        private ProgressCounter counter;
        private final int index;
        private AddProgressTask.AddProgressWorker callback;
        private File file;
        private int total;

        AddFileThread(ProgressCounter counter, int index, AddProgressTask.AddProgressWorker callback, File file, int total){
            this.counter = counter;
            this.index = index;
            this.callback = callback;
            this.file = file;
            this.total = total;
        }
        /**
         * A file counts as done even when addPicture caught an error internally, so the progress
         * count still reaches the total.
         */
        public void run(){
            try {
                addPicture(file);
                counter.add(1);
                callback.reportProgress(counter.getCount(), total);
            }
            catch(Exception ex){
                ErrorNotifier.rethrowOnMainThread(ex);
            }
        }

    }

    private class ProcessPictureThread extends Thread {

        private ProgressCounter counter;
        private ImageHolder result;
        private final VGalleryPicture picture;
        private LoadPictureTask.LoadPictureWorker callback;
        private int total;

        public ProcessPictureThread(ProgressCounter counter, ImageHolder result, LoadPictureTask.LoadPictureWorker callback, VGalleryPicture picture, int total){
            this.counter = counter;
            this.result = result;
            this.picture = picture;
            this.callback = callback;
            this.total = total;
        }
        public void run(){
            // Each thread locks its own picture object, so this lock does not make the threads
            // wait for one another.
            synchronized (picture) {
                try {
                    processPicture(result, picture.getPath());
                    counter.add(1);
                    callback.reportProgress(counter.getCount(), total);
                }
                catch(Exception ex){
                    ErrorNotifier.rethrowOnMainThread(ex);
                }
            }
        }
    }

    /**
     * Shared by the threads of one run; the synchronized methods keep concurrent increments from
     * being lost.
     */
    private class ProgressCounter {
        int count = 0;

        public synchronized void add(int value){
            count += value;
        }

        public synchronized int getCount(){
            return count;
        }
    }

    /**
     * An empty list is ignored without any message. The album key, size and listener must be set
     * before this call.
     */
    public void addFiles(ArrayList<File> files){
        if(files.size() > 0){
            new AddFilesTask(files).start();
        }
    }

    /**
     * results gets one holder per file in file order, added before any thread starts, so the
     * caller can read them by index.
     */
    public void startProcessing(LoadPictureTask.LoadPictureWorker callback, List<Thread> threads, File[] files, List<ImageHolder> results){
        List<VGalleryPicture> picFiles = toGalleryPictures(files);


        ProgressCounter counter = new ProgressCounter();
        for(int i=0;i<picFiles.size();i++) {
            ImageHolder holder = new ImageHolder();
            results.add(holder);
            ProcessPictureThread thread = new ProcessPictureThread(counter, holder, callback, picFiles.get(i), picFiles.size());
            threads.add(thread);
        }

        // The threads are started here but not joined; the caller keeps them in threads and can
        // wait on them.
        for(int i=0;i<threads.size();i++){
            threads.get(i).start();
        }
    }

    public void setPictureDirKey(String pictureDirKey){
        this.pictureDirKey = pictureDirKey;
    }

    public void setSize(int maxWidth, int maxHeight){
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void setController(OnFinishListener controller){
        this.controller = controller;
    }
}
