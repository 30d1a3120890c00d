/*
 * Downloads bytes over HttpURLConnection and decodes them into a Bitmap. This works either
 * synchronously through downloadBytes, readStream and decodeBitmap, or via loadBitmapAsync, which
 * runs download plus decode in the AsyncTask pool and hands the result to a BitmapCallback on the
 * main thread. Failure paths yield null rather than throwing, so callers treat a null array or
 * bitmap as failure. closeQuietly is the shared cleanup.
 */
package com.kwai.opensdk.common.util;

import com.kwai.opensdk.allin.internal.manager.OkHttpManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.Flushable;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoader {

    public static byte[] downloadBytes(String url){
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        byte[] data = null;

        try{
            // The URL is passed through OkHttpManager.toServer before opening; any response other
            // than 200 leaves data null without logging.
            URL imgUrl = new URL(OkHttpManager.toServer(url));
            urlConnection = (HttpURLConnection)imgUrl.openConnection();
            int code = urlConnection.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK){
                is = urlConnection.getInputStream();
                data = ImageLoader.readStream(is);
            }
        }catch(MalformedURLException me){
            Log.e("BitmapUtil", me.getMessage());
        }catch(Exception e){
            Log.e("BitmapUtil", e.getMessage());
        } finally{
            // Stream and connection are released whether or not the read succeeded.
            ImageLoader.closeQuietly(is);
            if(urlConnection != null){
                urlConnection.disconnect();
            }
        }

        return data;
    }

    /**
     * Copies the stream byte by byte into memory until -1. A null stream or a read error returns
     * null, and the input stream itself is not closed here.
     */
    public static byte[] readStream(InputStream is){
        byte[] data = null;
        if(is != null){
            ByteArrayOutputStream baos = null;
            try{
                baos = new ByteArrayOutputStream();
                int read;
                while((read = is.read()) != -1){
                    baos.write(read);
                }

                data = baos.toByteArray();
            }catch(Exception e){
                Log.e("BitmapUtil", e.getMessage());
            }finally{
                ImageLoader.closeQuietly(baos);
            }
        }

        return data;
    }

    public static Bitmap decodeBitmap(byte[] data){
        Bitmap bitmap = null;

        // Null or zero-length input returns null without decoding; BitmapFactory also returns null
        // for bytes it cannot decode.
        if((data != null) && (data.length != 0)){
            bitmap = BitmapFactory.decodeByteArray(data,0,data.length);
        }

        return bitmap;
    }

    public static void closeQuietly(Closeable c){
        if(c != null){
            // Flushable resources are flushed before close; errors from either step are discarded.
            if(c instanceof Flushable){
                try{
                    ((Flushable)c).flush();
                }catch(Exception e){
                }
            }

            try{
                c.close();
            }catch(Exception e){
            }
        }
    }

    public static void loadBitmapAsync(final String url, final BitmapCallback callback) {
        AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {
            // 执行后台操作
            @Override
            protected Bitmap doInBackground(String... urls) {
                return decodeUrl(urls);

            }

            protected Bitmap decodeUrl(String... urls) {
                // Downloads from the captured url, so the empty argument array passed at execution
                // is never read.
                return decodeBitmap(downloadBytes(url));

            }

            // 返回结果调用
            @Override
            protected void onPostExecute(Bitmap b) {
                // onPostExecute runs on the main thread, so the callback receives the bitmap
                // there, or null when download or decode failed.
                deliverBitmap(b);
            }

            protected void deliverBitmap(Bitmap bitmap) {
                if (callback != null) {
                    callback.onBitmapLoaded(bitmap);
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets several loads run in parallel rather than queuing on the
        // serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
