package com.peldevik.planB.planscreens;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.net.Uri;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

/**
 * A plain camera stand-in: Robolectric has no camera device, so CameraX can neither bind nor capture. With these
 * shadows the back camera "binds" and a capture writes a photo (a padlock dial set to the scene's digits, one bar per digit) to the
 * file CameraX was asked to save to, then reports it saved, as CameraX does.
 */
public final class PlainCamera {
    /** The digits on the padlock in front of the camera. */
    public static volatile String scene = "0000";

    private PlainCamera() {
    }

    /** Kotlin callers reach getInstance through the companion object. */
    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion", isInAndroidSdk = false)
    public static class ProviderCompanion {
        @Implementation
        protected ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            ProcessCameraProvider provider = ReflectionHelpers.callConstructor(ProcessCameraProvider.class,
                    ReflectionHelpers.ClassParameter.from(LifecycleCameraProviderImpl.class, new LifecycleCameraProviderImpl()));
            return Futures.immediateFuture(provider);
        }
    }

    @Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
    public static class Provider {
        @Implementation
        protected void unbindAll() {
        }

        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            return null;
        }
    }

    @Implements(value = ImageCapture.class, isInAndroidSdk = false)
    public static class Capture {
        @Implementation
        protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor,
                                   ImageCapture.OnImageSavedCallback callback) {
            File file = options.getFile();
            BufferedImage photo = new BufferedImage(720, 1080, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = photo.createGraphics();
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, 720, 1080);
            g.setColor(Color.WHITE);
            for (int i = 0; i < scene.length(); i++) g.fillRect(100 + i * 110, 900 - 80 * (scene.charAt(i) - '0'), 80, 80 * (scene.charAt(i) - '0') + 20);
            g.dispose();
            executor.execute(() -> {
                try {
                    ImageIO.write(photo, "jpg", file);
                    callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file)));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /**
     * The photo's preview: Robolectric's legacy ImageDecoder cannot decode from a file descriptor (ImageView.setImageURI
     * on a file), so the descriptor is read as a stream, which it can decode.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class Photo extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], src);
        }
    }
}
