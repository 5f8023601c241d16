/*
 * Wraps the BIRestApi calls so screens receive results through one Callback. Each fetch runs its
 * request on a new thread and switches to the Android main thread. It hands the response,
 * sometimes post-processed, to the callback, or hands it null when the request errors. The
 * fetchAndAdd methods build list-cell models from those replies and refresh an adapter.
 * initalFetchActivityFeed chains the filter request into the activity request while driving the
 * fragment's refresh spinner, and uploadImage can compress a file before passing it to
 * BIWebService. Callers must treat a null callback value as failure.
 */
package com.fenlavo.brandintegrity.comms;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;

import com.fenlavo.brandintegrity.adapters.BaseArrayAdapter;
import com.fenlavo.brandintegrity.fragments.base.BIBaseRefreshableFragment;
import com.fenlavo.brandintegrity.models.ActivityFilterModel;
import com.fenlavo.brandintegrity.models.BaseUserModel;
import com.fenlavo.brandintegrity.models.FormRequestPair;
import com.fenlavo.brandintegrity.models.cells.ListItemModel;
import com.fenlavo.brandintegrity.models.cells.ProfileDirectReportsCellModel;
import com.fenlavo.brandintegrity.models.request.UpdatePasswordReq;
import com.fenlavo.brandintegrity.models.request.UpdateUserDataAttributeModel;
import com.fenlavo.brandintegrity.models.response.AchievementEarnersRes;
import com.fenlavo.brandintegrity.models.response.AchievementModel;
import com.fenlavo.brandintegrity.models.response.AchievementsRes;
import com.fenlavo.brandintegrity.models.response.ActivityFilterListRes;
import com.fenlavo.brandintegrity.models.response.ActivityListRes;
import com.fenlavo.brandintegrity.models.response.ProfileAttributeRes;
import com.fenlavo.brandintegrity.models.response.ProfileDirectReportModel;
import com.fenlavo.brandintegrity.models.response.ProfileDirectReportsRes;
import com.fenlavo.brandintegrity.models.response.ProfileRes;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.models.FileType;
import com.fenlavo.emoba.utils.EMAppDetailUtils;
import com.iceteck.silicompressorr.SiliCompressor;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class BIDataService {
    private static final String TAG = "BIDataService";
    private Context context;

    /**
     * Private, so instances come only from get().
     */
    private BIDataService(Context context) {
        this.context = context;
    }

    private static BIDataService instance;
    /**
     * Lazily creates the shared instance with the first Context passed; contexts given on later
     * calls are ignored.
     */
    public static BIDataService get(Context context) {
        if(instance == null) {
            instance = new BIDataService(context);
        }
        return instance;
    }

    /**
     * Refills directReports in place with one cell per direct report from getProfileDirectReports,
     * then notifies the adapter if one was given. swipeRefresh must be non-null because the
     * spinner is stopped on every reply.
     */
    public void fetchAndAddDirectReportsCells(BIRestService.BIRestApi bintegrityApi, final BaseArrayAdapter adapter, final List<ListItemModel> directReports, String profileId, final SwipeRefreshLayout swipeRefresh) {
        getProfileDirectReports(bintegrityApi, profileId, new Callback() {
            @Override
            public void callback(Object object) {
                // Clearing happens before the null check, so a failed fetch (null reply) also
                // leaves the list empty.
                directReports.clear();

                if(object != null) {
                    ProfileDirectReportsRes profileDirectReportsRes = (ProfileDirectReportsRes) object;

                    if(profileDirectReportsRes.getUsers() != null) {
                        for (ProfileDirectReportModel directReportModel : profileDirectReportsRes.getUsers()) {
                            // Each cell takes the picture URL, display name and id from the meta
                            // user, plus the profile attribute and the lifetime points boxed
                            // through Integer.valueOf.
                            directReports.add(new ProfileDirectReportsCellModel(
                                    directReportModel.getMetaUser().getProfilePictureUrl(), directReportModel.getMetaUser().getDisplayName(), directReportModel.getProfileAttribute(), Integer.valueOf(directReportModel.getLifetimePoints()), directReportModel.getMetaUser().getId()
                            ));
                        }

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                // Runs after success and failure alike, so the pull-to-refresh spinner stops once
                // any reply arrives.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Unlike the direct-reports variant, this appends earner cells to adapter.getData() without
     * clearing it, so each call adds to the rows already there. adapter must be non-null whenever
     * earners are returned.
     */
    public void fetchAndAddAchievementEarnersCells(BIRestService.BIRestApi bintegrityApi, final BaseArrayAdapter adapter, String achievemntId) {
        getAchievementEarners(bintegrityApi, achievemntId, new Callback() {
            @Override
            public void callback(Object object) {

                if(object != null) {
                    AchievementEarnersRes achievementEarnersRes = (AchievementEarnersRes) object;

                    if(achievementEarnersRes.getEarners() != null) {
                        for (BaseUserModel baseUserModel : achievementEarnersRes.getEarners()) {
                            // Earners carry no profile attribute or points, so those two cell
                            // fields are null.
                            adapter.getData().add(new ProfileDirectReportsCellModel(
                                    baseUserModel.getProfilePictureUrl(), baseUserModel.getDisplayName(), null, null, baseUserModel.getId()
                            ));
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Sets the pattern the fetch methods below share. The request subscribes on a fresh thread and
     * results are observed on the main thread. onNext passes the response and onError passes null,
     * so the callback sees either the data or a failure marker. A null callback simply drops the
     * result.
     */
    public void getProfile(BIRestService.BIRestApi restApi, String profileId, final Callback getProfileCallback) {
        restApi.getProfile(profileId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ProfileRes>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The Disposable is not kept, so the request cannot be cancelled from this
                        // class.
                        Timber.d("onSubscribe: ");
                    }

                    @Override
                    public void onNext(ProfileRes profileRes) {

                        if (getProfileCallback != null) {
                            getProfileCallback.callback(profileRes);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getProfileCallback != null) {
                            getProfileCallback.callback(null);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Timber.d("onComplete: ");
                    }
                });
    }

    /**
     * Same flow as getProfile, except loadData() is called on the response before it is handed on.
     */
    public void getProfileAttributes(BIRestService.BIRestApi restApi, String profileId, final Callback getProfileAttributesCallback) {
        restApi.getProfileAttributes(profileId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ProfileAttributeRes>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Timber.d("onSubscribe: ");
                    }

                    @Override
                    public void onNext(ProfileAttributeRes profileAttributeRes) {
                        if (getProfileAttributesCallback != null) {
                            // loadData() runs only when a callback exists, so with a null callback
                            // the response is not processed.
                            profileAttributeRes.loadData();
                            getProfileAttributesCallback.callback(profileAttributeRes);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getProfileAttributesCallback != null) {
                            getProfileAttributesCallback.callback(null);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Timber.d("onComplete: ");
                    }
                });
    }

    /**
     * Sends the changed attributes and delivers the returned attributes after loadData(), as
     * getProfileAttributes does. Null signals failure.
     */
    public void updateProfileAttributes(BIRestService.BIRestApi restApi, List<UpdateUserDataAttributeModel> request, final Callback updateProfileAttributesCallback) {
        restApi.updateProfileAttributes(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ProfileAttributeRes>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Timber.d("onSubscribe: ");
                    }

                    @Override
                    public void onNext(ProfileAttributeRes profileAttributeRes) {
                        if (updateProfileAttributesCallback != null) {
                            profileAttributeRes.loadData();
                            updateProfileAttributesCallback.callback(profileAttributeRes);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (updateProfileAttributesCallback != null) {
                            updateProfileAttributesCallback.callback(null);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Timber.d("onComplete: ");
                    }
                });
    }

    /**
     * Uses Retrofit's enqueue instead of RxJava, and on Android Retrofit delivers these callbacks
     * on the main thread. Only HTTP 200 counts as success, reported as Boolean true. Any other
     * code, including other 2xx such as 204, or a transport failure gives null.
     * updatePasswordCallback must be non-null because it is not checked.
     */
    public void updateProfilePassword(BIRestService.BIRestApi restApi, UpdatePasswordReq passwordReq, final Callback updatePasswordCallback) {
        restApi.updateProfilePassword(passwordReq).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.code() == 200) {
                    updatePasswordCallback.callback(true);
                } else {
                    updatePasswordCallback.callback(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                updatePasswordCallback.callback(null);
            }
        });
    }

    /**
     * Before delivery, calls formatDate() on every entry of both the discretionary and the regular
     * achievement lists, skipping any list that is null.
     */
    public void getProfileAchievements(BIRestService.BIRestApi restApi, String profileId, final Callback getProfileAchievementsCallback) {
        restApi.getProfileAchievements(profileId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AchievementsRes>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Timber.d("onSubscribe: ");
                    }

                    @Override
                    public void onNext(AchievementsRes achievementsRes) {
                        // This processing happens even when no callback was given.
                        if(achievementsRes != null) {
                            if(achievementsRes.getDiscretionaryAchievements() != null) {
                                for (AchievementModel discretionaryAchievementModel : achievementsRes.getDiscretionaryAchievements()) {
                                    discretionaryAchievementModel.formatDate();
                                }
                            }

                            if(achievementsRes.getAchievements() != null) {
                                for (AchievementModel achievementModel : achievementsRes.getAchievements()) {
                                    achievementModel.formatDate();
                                }
                            }
                        }

                        if (getProfileAchievementsCallback != null) {
                            getProfileAchievementsCallback.callback(achievementsRes);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getProfileAchievementsCallback != null) {
                            getProfileAchievementsCallback.callback(null);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Timber.d("onComplete: ");
                    }
                });
    }

    /**
     * Pass-through whose result fetchAndAddAchievementEarnersCells consumes.
     */
    public void getAchievementEarners(BIRestService.BIRestApi restApi, String achievementId, final Callback getAchievementEarnersCallback) {
        restApi.getAchievementEarners(achievementId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AchievementEarnersRes>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Timber.d("onSubscribe: ");
                    }

                    @Override
                    public void onNext(AchievementEarnersRes achievementEarnersRes) {
                        if (getAchievementEarnersCallback != null) {
                            getAchievementEarnersCallback.callback(achievementEarnersRes);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getAchievementEarnersCallback != null) {
                            getAchievementEarnersCallback.callback(null);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Timber.d("onComplete: ");
                    }
                });
    }

    /**
     * Pass-through whose result fetchAndAddDirectReportsCells consumes.
     */
    public void getProfileDirectReports(BIRestService.BIRestApi restApi, String profileId, final Callback getProfileDirectReportsCallback) {
        restApi.getProfileDirectReports(profileId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ProfileDirectReportsRes>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Timber.d("onSubscribe: ");
                    }

                    @Override
                    public void onNext(ProfileDirectReportsRes profileDirectReportsRes) {
                        if (getProfileDirectReportsCallback != null) {
                            getProfileDirectReportsCallback.callback(profileDirectReportsRes);
                        }
                   }

                    @Override
                    public void onError(Throwable e) {
                        if (getProfileDirectReportsCallback != null) {
                            getProfileDirectReportsCallback.callback(null);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Timber.d("onComplete: ");
                    }
                });
    }

    /**
     * Loads the feed in two dependent steps. It fetches the activity filters, reports them to
     * getActivityFiltersCallback and picks the default filter id, then fetches activity for that
     * id. getActivityCallback receives each activity reply. fetchCallback receives null on success
     * or the Throwable on failure. The fragment's spinner is switched on first and switched off on
     * either completion or error.
     */
    public void initalFetchActivityFeed(final BIBaseRefreshableFragment fragment,
                                        final Callback getActivityFiltersCallback,
                                        final Callback getActivityCallback,
                                        final Callback fetchCallback) {

        fragment.getSwipeRefreshLayout().setRefreshing(true);

        final BIRestService.BIRestApi bintegrityApi = fragment.getApi();
        bintegrityApi.getActivityFilters()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<ActivityFilterListRes, ObservableSource<ActivityListRes>>() {
                    @Override
                    public ObservableSource<ActivityListRes> apply(ActivityFilterListRes activityFilterListRes) throws Exception {

                        if(getActivityFiltersCallback != null) {
                            getActivityFiltersCallback.callback(activityFilterListRes);
                        }

                        String defaultActivityId = getDefaultActivityFilterId(activityFilterListRes.getActivityFilters());
                        // The id is null when there are no filters, and the request is still sent.
                        // The remaining arguments are the literals 0, 10 and an empty string.
                        return bintegrityApi.getActivity(defaultActivityId, 0, 10, "").subscribeOn(Schedulers.newThread());
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        fragment.getSwipeRefreshLayout().setRefreshing(false);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        fragment.getSwipeRefreshLayout().setRefreshing(false);
                    }
                })
                .subscribe(new Observer<ActivityListRes>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Timber.d("onSubscribe: ");
                    }

                    @Override
                    public void onNext(ActivityListRes activityListRes) {
                        if(getActivityCallback != null) {
                            getActivityCallback.callback(activityListRes);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Prints the trace to standard error; the Throwable itself reaches the
                        // caller through fetchCallback.
                        e.printStackTrace();
                        if(fetchCallback != null) {
                            fetchCallback.callback(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if(fetchCallback != null) {
                            fetchCallback.callback(null);
                        }
                    }
                });

    }

    /**
     * Returns the id of the first filter flagged default, else the first filter's id, else null
     * for an empty list. Example: [A, B(default), C(default)] gives B's id, and [A, B] with no
     * default gives A's id. A null list throws.
     */
    public static String getDefaultActivityFilterId(List<ActivityFilterModel> activityFilters) {

        for(ActivityFilterModel activityFilter : activityFilters) {
            if(activityFilter.isDefault()) {
                return activityFilter.getId();
            }
        }

        if(activityFilters.size() > 0) {
            return activityFilters.get(0).getId();
        }

        return null;
    }

    /**
     * Handle generic image upload
     */
    public static void uploadImage(Context context, final String imagePath, boolean isProfilePic, final Callback callback) {
        // A null path skips all work and reports null to the callback.
        if(imagePath != null) {
            String compressedImagePath = null;
            // Only profile pictures are compressed, into the image directory from
            // EMAppDetailUtils. If compression yields null, the original file is uploaded instead.
            if(isProfilePic) {
                compressedImagePath = SiliCompressor.with(context).compress(new File(imagePath).getAbsolutePath(), new File(EMAppDetailUtils.getBaseFileDirectory(context, FileType.Image)));
            }

            final File fileToUpload;
            if(compressedImagePath != null) {
                fileToUpload = new File(compressedImagePath);
            } else {
                fileToUpload = new File(imagePath);
            }

            // The form part is built from the chosen file's name and absolute path.
            FormRequestPair file = new FormRequestPair(fileToUpload.getName(), fileToUpload.getAbsolutePath());

            // Posts to the relative path "v2/image/upload" under the form field name "File". The
            // fourth argument is true for non-profile images and false for profile pictures.
            BIWebService.get(context).uploadImage(file, "v2/image/upload", "File", !isProfilePic, new Callback() {
                @Override
                public void callback(Object object) {
                    if(object != null) {
                        Log.d(TAG, "FILE_UPLOAD: " + fileToUpload.getName() + "  :  " + object);
                    }
                    // Forwards the upload result whether or not it is null, though only non-null
                    // results are logged. callback must be non-null.
                    callback.callback(object);
                }
            });

        } else {
            Log.d(TAG, "FILE_UPLOAD: Failed no file to upload");
            callback.callback(null);
        }
    }
}
