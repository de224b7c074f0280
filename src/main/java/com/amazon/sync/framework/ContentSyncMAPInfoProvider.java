package com.amazon.sync.framework;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

/**
 * Class container to hold MAP information for Content Sync Framework.
 */
public class ContentSyncMAPInfoProvider extends MAPInformationProvider {
}
