package com.amazon.sync.api;

parcelable SyncRequestInfo;
