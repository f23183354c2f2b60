package com.torvotra.instantprint.ui

import android.app.Application
import android.content.SharedPreferences
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import com.google.gson.Gson
import com.torvotra.instantprint.data.local.LatestUploadSnapshot
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.data.remote.AiPickCounts
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.data.remote.AlbumCloudRetouchConfig
import com.torvotra.instantprint.data.remote.AlbumDetail
import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.data.remote.CloudRetouchCounts
import com.torvotra.instantprint.data.remote.CloudRetouchPreset
import com.torvotra.instantprint.data.remote.PhotoCounts
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * View model that drives live photo upload sessions.
 */
class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {

    private var cloudReadSequence: Long = 0L
    private var cloudWriteEpoch: Long = 0L
    private var lastAppliedCloudRead: Long = 0L
    private var lastAutoResumeAt: Long = 0L
    private var loadedToken: String? = null
    private var managePhotoRequest: Long = 0L
    private var managePhotoRevision: Pair<Int, String>? = null
    private var networkWasOffline: Boolean = false
    private var progressFlushJob: Job? = null
    private var reconcileJob: Job? = null
    private var retouchPollingJob: Job? = null
    private var sessionActive: Boolean = false
    private var sessionStartedAt: Long = 0L
    private var uploadJob: Job? = null
    private var uploadLoopId: Long = 0L
    private var uploadNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var uploadRequestEpoch: Long = 0L
    /**
     * The channel carries Unit, so only the arrival of a signal matters, never any content.
     */
    private var uploadWakeSignal: Channel<Unit>
    private val localStorage: LocalStorage
    private val cloudStateCodec: Gson
    internal val durableStore: PhotoLiveDurableStore
    private var uploadConcurrency: Int
    private val prioritizedUploadIds: MutableSet<String>
    private val waitingQueueIds: MutableList<String>
    /**
     * Each StateFlow field is the read-only type of its underscore-prefixed MutableStateFlow
     * partner, so every write must go through the underscore field.
     */
    private val _waitingQueue: MutableStateFlow<List<String>>
    private val waitingQueue: StateFlow<List<String>>
    internal val _albums: MutableStateFlow<List<AlbumItem>>
    private val albums: StateFlow<List<AlbumItem>>
    internal val _albumsState: MutableStateFlow<String>
    private val albumsState: StateFlow<String>
    /**
     * Null is a legal value here, unlike the category ID further down, which is a non-null Int.
     */
    internal val _selectedAlbumId: MutableStateFlow<Int?>
    private val selectedAlbumId: StateFlow<Int?>
    private val _exitLivePrompt: MutableStateFlow<Boolean>
    private val exitLivePrompt: StateFlow<Boolean>
    internal val _items: MutableStateFlow<List<PhotoLiveItem>>
    private val items: StateFlow<List<PhotoLiveItem>>
    internal val _itemsByAlbum: MutableStateFlow<Map<Int, List<PhotoLiveItem>>>
    private val itemsByAlbum: StateFlow<Map<Int, List<PhotoLiveItem>>>
    private val uploadEngine: PhotoLiveUploadEngine
    private val _isUploading: MutableStateFlow<Boolean>
    private val isUploading: StateFlow<Boolean>
    internal val _uploadCurrent: MutableStateFlow<Int>
    private val uploadCurrent: StateFlow<Int>
    private val _uploadTotal: MutableStateFlow<Int>
    private val uploadTotal: StateFlow<Int>
    private val _uploadSuccess: MutableStateFlow<Int>
    private val uploadSuccess: StateFlow<Int>
    private val _uploadSkipped: MutableStateFlow<Int>
    private val uploadSkipped: StateFlow<Int>
    internal val _uploadFailed: MutableStateFlow<Int>
    private val uploadFailed: StateFlow<Int>
    private val _uploadSessionReport: MutableStateFlow<UploadSessionReport?>
    private val uploadSessionReport: StateFlow<UploadSessionReport?>
    /**
     * Each ID maps to a single phase and Long pair; storing a new pair for the same ID replaces
     * the previous one rather than adding a second entry.
     */
    private val sessionPhaseStart: MutableMap<String, Pair<UploadPhase, Long>>
    private val sessionPhaseTotals: MutableMap<UploadPhase, Long>
    /**
     * This map and the two below hold at most one value per ID; a later write for the same ID
     * replaces the earlier one.
     */
    private val sessionOutcomes: MutableMap<String, PhotoLiveUploadStatus>
    private val sessionFailureKinds: MutableMap<String, UploadFailureKind>
    private val sessionBytesById: MutableMap<String, Long>
    private val _shareUrl: MutableStateFlow<String?>
    private val shareUrl: StateFlow<String?>
    internal val _uploadMode: MutableStateFlow<PhotoLiveUploadMode>
    private val uploadMode: StateFlow<PhotoLiveUploadMode>
    private val _uploadScope: MutableStateFlow<UploadQuickScope>
    private val uploadScope: StateFlow<UploadQuickScope>
    private val _backgroundUpload: MutableStateFlow<Boolean>
    private val backgroundUpload: StateFlow<Boolean>
    internal val _compressLevel: MutableStateFlow<String>
    private val compressLevel: StateFlow<String>
    private val _uploadToRetouch: MutableStateFlow<Boolean>
    private val uploadToRetouch: StateFlow<Boolean>
    private val _manualRetouchForced: MutableStateFlow<Boolean>
    private val manualRetouchForced: StateFlow<Boolean>
    internal val _categories: MutableStateFlow<List<AlbumCategory>>
    private val categories: StateFlow<List<AlbumCategory>>
    private val _selectedCategoryId: MutableStateFlow<Int>
    private val selectedCategoryId: StateFlow<Int>
    private val _isCategoryEnabled: MutableStateFlow<Boolean>
    private val isCategoryEnabled: StateFlow<Boolean>
    private val _toastMessage: MutableStateFlow<String?>
    private val toastMessage: StateFlow<String?>
    internal val uploadPipeline: PhotoLiveUploadPipeline
    private val _realnameRequired: MutableStateFlow<Boolean>
    private val realnameRequired: StateFlow<Boolean>
    internal val uploadWorkers: MutableMap<String, Job>
    /**
     * A kotlinx Mutex is not reentrant, so a coroutine that already holds this lock and tries to
     * lock it again suspends forever.
     */
    private val pendingConfirmMutex: Mutex
    /**
     * The set type is read-only, so every change to the pending IDs assigns a new set to this
     * variable rather than editing it in place.
     */
    private var pendingConfirmIds: Set<String>
    private val snapshotWrites: LatestUploadSnapshot
    internal val albumPrefs: SharedPreferences
    internal val KEY_LAST_ALBUM_ID: String
    private val categoryPrefs: SharedPreferences
    private val cloudCrcsByDimension: MutableMap<String, Set<String>>
    /**
     * Each album ID maps to one Long and category list pair, so storing a fresh result for an
     * album replaces both parts together.
     */
    internal val categoriesCache: MutableMap<Int, Pair<Long, List<AlbumCategory>>>
    /**
     * Same one-pair-per-album rule as the category cache above, with a Boolean in place of the
     * list.
     */
    internal val categoryEnabledCache: MutableMap<Int, Pair<Long, Boolean>>
    private val CATEGORY_CACHE_TTL_MS: Long
    private val _shareVisibilityPrompt: MutableStateFlow<PhotoLiveItem?>
    private val shareVisibilityPrompt: StateFlow<PhotoLiveItem?>
    private val pendingProgressUpdates: MutableMap<String, Int>
    internal val _managePhotos: MutableStateFlow<List<AlbumPhoto>>
    private val managePhotos: StateFlow<List<AlbumPhoto>>
    private val _managePhotosLoading: MutableStateFlow<Boolean>
    private val managePhotosLoading: StateFlow<Boolean>
    private val _manageAlbumDetail: MutableStateFlow<AlbumDetail?>
    private val manageAlbumDetail: StateFlow<AlbumDetail?>
    internal val _managePhotoStatus: MutableStateFlow<String>
    private val managePhotoStatus: StateFlow<String>
    private val _managePhotoCounts: MutableStateFlow<PhotoCounts?>
    private val managePhotoCounts: StateFlow<PhotoCounts?>
    internal val _manageCategoryFilter: MutableStateFlow<Int?>
    private val manageCategoryFilter: StateFlow<Int?>
    private val _manageAiFilter: MutableStateFlow<String>
    private val manageAiFilter: StateFlow<String>
    private val _manageAiPickCounts: MutableStateFlow<AiPickCounts?>
    private val manageAiPickCounts: StateFlow<AiPickCounts?>
    private val _manageAiPickEnabled: MutableStateFlow<Boolean>
    private val manageAiPickEnabled: StateFlow<Boolean>
    private val _manageCategories: MutableStateFlow<List<AlbumCategory>>
    private val manageCategories: StateFlow<List<AlbumCategory>>
    private val _manageUncategorizedCount: MutableStateFlow<Int>
    private val manageUncategorizedCount: StateFlow<Int>
    private val _manageCategoriesLoading: MutableStateFlow<Boolean>
    private val manageCategoriesLoading: StateFlow<Boolean>
    private val _manageAlbumId: MutableStateFlow<Int?>
    private val manageAlbumId: StateFlow<Int?>
    private val _cloudRetouchCounts: MutableStateFlow<CloudRetouchCounts?>
    private val cloudRetouchCounts: StateFlow<CloudRetouchCounts?>
    private val _cloudRetouchCountsLoading: MutableStateFlow<Boolean>
    private val cloudRetouchCountsLoading: StateFlow<Boolean>
    private val _albumCloudRetouch: MutableStateFlow<AlbumCloudRetouchConfig?>
    private val albumCloudRetouch: StateFlow<AlbumCloudRetouchConfig?>
    private val _cloudRetouchSaving: MutableStateFlow<Boolean>
    private val cloudRetouchSaving: StateFlow<Boolean>
    private val _cloudRetouchPresets: MutableStateFlow<List<CloudRetouchPreset>>
    private val cloudRetouchPresets: StateFlow<List<CloudRetouchPreset>>
    /**
     * Keys are lists, and Kotlin list equality compares elements in order, so a lookup needs an
     * equal list rather than the same instance; a list changed after it is stored as a key can no
     * longer be found.
     */
    private var photoStateRevisions: Map<List<Long>, String>

    companion object {
        // Membership names that count as professional accounts.
        private val PRO_MEMBERSHIPS: Set<String> = setOf(
            "\u4e13\u4e1a\u6708\u5361\u7528\u6237",
            "\u4e13\u4e1a\u5e74\u5361\u7528\u6237",
            "\u4e13\u4e1a\u4e09\u5e74\u5361\u7528\u6237",
            "\u4e13\u4e1a\u957f\u671f\u5361\u7528\u6237",
            "\u4e13\u4e1a\u5361\u7528\u6237"
        )
    }
}
