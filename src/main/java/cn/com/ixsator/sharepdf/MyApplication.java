package cn.com.ixsator.sharepdf;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// ImageLoader must be initialised before any screen displays an avatar
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));
	}
}
