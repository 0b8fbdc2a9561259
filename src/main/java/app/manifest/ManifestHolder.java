package app.manifest;

import android.content.pm.PackageItemInfo;

public class ManifestHolder {
    public PackageItemInfo packageInfo;
    public static ManifestHolder instance;

    /**
     *
     * @param packageInfo contains all meta-data, activity and ...
     * @return a single instance of ManifestHolder
     */
    public static ManifestHolder getInstance(PackageItemInfo packageInfo){
        // Only the first call's packageInfo is kept, and later arguments are ignored. A null first
        // argument is cached as-is.
        if (instance == null){
            instance = new ManifestHolder(packageInfo);
        }
        return instance;
    }

    public ManifestHolder(PackageItemInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

}
