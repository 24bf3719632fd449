package amazon;

import com.brivivel.android.app.utils.rx.RxUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

import rx.Observable;
import rx.functions.Func1;

/**
 * Uploads images to the storage host: one HTTP PUT of the raw bytes to HOST/BUCKET/uploads/UUID.jpg
 * with Content-Type image/jpeg and x-amz-acl: public-read; any 2xx answer is success. The upload
 * emits the object key, which publicGetUrl() turns into the object's public address.
 */
public class AmazonS3Tool {

    private static final String BUCKET = "YOUR_S3_BUCKET";
    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    public static Observable<String> upload(byte[] bytes, OkHttpClient client) {
        final String key = "uploads/" + UUID.randomUUID() + ".jpg";
        Request request = new Request.Builder()
                .url(publicGetUrl().call(key))
                .header("x-amz-acl", "public-read")
                .put(RequestBody.create(JPEG, bytes))
                .build();

        return RxUtils.fromOkCall(client.newCall(request))
                .map(response -> checkUploaded(response, key));
    }

    private static String checkUploaded(Response response, String key) {
        try {
            response.body().close();
            if (!response.isSuccessful()) {
                throw new IOException("upload failed: HTTP " + response.code());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return key;
    }

    /**
     * Turns an upload result into the public URL of the object.
     */
    public static Func1<String, String> publicGetUrl() {
        return key -> System.getProperty("storage.url", "https://s3.amazonaws.com") + "/" + BUCKET + "/" + key;
    }
}
