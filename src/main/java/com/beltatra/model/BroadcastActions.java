/*
 * Builds the broadcast action names and related name strings the app uses. Each one is the shared
 * static prefix, then a dot, then a fixed suffix. The strings are joined on every call, so each
 * result reflects whatever prefix holds at that moment. A receiver only matches if it builds its
 * name after prefix has the same value. The groups cover user picking, head-image changes, alarms,
 * the popup web view, core-service and UI readiness, messages, sessions, file upload, voice
 * playback, team data and calls, plus names listed under result data.
 */
package com.beltatra.model;

public final class BroadcastActions {
	
	/**
	 * Shared by every builder in this class and assignable directly because it is public. For
	 * example, with prefix "a.b", loginResult() returns "a.b.loginResult".
	 */
	public static String prefix;
    private static void setPrefix(String value) {
        prefix = value;
    }
    
    /**
     * Java string concatenation turns a null prefix into "null.", so prefix must be assigned
     * before the first name is built.
     */
    public static String actionPrefix() {
        return prefix + ".";
    }
    
	// 用户选取
	public static String userPickResultOk() {
		return actionPrefix() + "USER_PICK_RESULT_OK";
	}
	public static String userPickResultFail() {
		return actionPrefix() + "USER_PICK_RESULT_FAIL";
	}
	
	// 修改头像
	public static String changeHeadImageOk() {
		return actionPrefix() + "CHANGE_HEAD_IMAGE_RESULT_OK";
	}
	public static String changeHeadImageFail() {
		return actionPrefix() + "CHANGE_HEAD_IMAGE_RESULT_FAIL";
	}
	
	// alarms
	public static String serviceAlarm() {
		return actionPrefix() + "ACTION_IM_CLIENT_SERVICE_ALARM";
	}
	public static String notifyClientAlarm() {
		return actionPrefix() + "ACTION_IM_CLIENT_NOTIFY_CLIENT_ALARM";
	}
	public static String checkingClientAlarm() {
		return actionPrefix() + "ACTION_IM_CLIENT_CHECKING_CLIENT_ALARM";
	}
	
		// popup window
		public static String popupWebViewReload() 
		{
			// Each popup web view name differs only in its suffix, so a receiver listening for
			// reload does not also receive ready or show.
			return actionPrefix() + "popupWebViewReload";
		}

		public static String popupWebViewReady() 
		{
			return actionPrefix() + "popupWebViewReady";
		}

		public static String popupWebViewShow() 
		{
			return actionPrefix() + "popupWebViewShow";
		}
		
		// core service
		public static String coreServiceReady() 
		{
			return actionPrefix() + "coreServiceReady";
		}

		public static String downloadingTeams() 
		{
			return actionPrefix() + "downloadingTeams";
		}

		public static String loginResult() 
		{
			return actionPrefix() + "loginResult";
		}

		// Only the app itself, signed with its key, may send or receive the login result.
		public static final String LOGIN_RESULT_PERMISSION = "kxh.vstyle.cn.permission.LOGIN_RESULT";

		public static String authorizeSuccess() 
		{
			return actionPrefix() + "authorizeSuccess";
		}

		// result data
		public static String result() 
		{
			// Names under this heading use the same prefixing as the actions, for example
			// "<prefix>.result" and "<prefix>.stateCode".
			return actionPrefix() + "result";
		}

		public static String stateCode() 
		{
			return actionPrefix() + "stateCode";
		}

		private static String response() 
		{
			return actionPrefix() + "response";	
		}
		
		//ui
		public static String tabsReady() 
		{
			return actionPrefix() + "tabsReady";
		}
		
		public static String friendReady() 
		{
			return actionPrefix() + "friendReady";
		}
		
		public static String companyReady() 
		{
			return actionPrefix() + "companyReady";
		}

		public static String structureReady() 
		{
			return actionPrefix() + "structureReady";
		}
		
		public static String teamReady() 
		{
			return actionPrefix() + "teamReady";
		}

		public static String statusReady() 
		{
			return actionPrefix() + "statusReady";
		}
		
		//myself
		public static String myInfoReady() 
		{
			return actionPrefix() + "myInfoReady";
		}
		
		public static String userBaseInfoReady() 
		{
			return actionPrefix() + "userBaseInfoReady";
		}
		
		public static String recentMessagesChanged() 
		{
			return actionPrefix() + "recentMessagesChanged";
		}

		//nav
		public static String meMenusReady() 
		{
			return actionPrefix() + "meMenusReady";
		}
		
		public static String contactsMenusReady() 
		{
			return actionPrefix() + "contactsMenusReady";
		}
		
		// app
		public static String appsReady() 
		{
			return actionPrefix() + "appsReady";
		}
		
		public static String appsBadgesReady() 
		{
			return actionPrefix() + "appsBadgesReady";
		}
		
		public static String appBadgeChange() 
		{
			return actionPrefix() + "appBadgeChange";
		}

		private static String appId() 
		{
			return actionPrefix() + "appId";
		}

		
		// upgrade
		public static String checkUpdate() 
		{
			return actionPrefix() + "checkUpdate";
		}
		
		// messages
		public static String messageCanceled() 
		{
			return actionPrefix() + "messageCanceled";
		}
		
		public static String messageSend() 
		{
			return actionPrefix() + "messageSend";
		}

		public static String messageSendUuid() 
		{
			// The suffix spells "UUID" in upper case while the method name does not, so callers
			// should use the method rather than retype the string. The same holds for messageUuid,
			// voicePlayUuid, loginImId, callErrorId and fileUploadMissionId.
			return actionPrefix() + "messageSendUUID";
		}

		//session
		private static String sessionFail() 
		{
			return actionPrefix() + "sessionFail";
		}
		
		private static String sessionDropped() 
		{
			return actionPrefix() + "sessionDropped";
		}
		
		private static String sessionQuited() 
		{
			return actionPrefix() + "sessionQuited";
		}
		
		public static String httpUnauthorized() 
		{
			// The suffix is "http401", after the HTTP status code for an unauthorized request, so
			// the name is "<prefix>.http401".
			return actionPrefix() + "http401";
		}
		
		public static String notifyClientStateChanged() 
		{
			return actionPrefix() + "notifyClientStateChanged";
		}

		//文件
		public static String fileUploadProgressChanged() 
		{
			return actionPrefix() + "fileUploadProgressChanged";
		}

		public static String fileUploadMissionId() 
		{
			// The suffix ends in "MissionID" with an upper-case "ID", unlike the method name.
			return actionPrefix() + "fileUploadMissionID";
		}

		public static String messageStateChanged() 
		{
			return actionPrefix() + "messageStateChanged";
		}

		public static String messageUuid() 
		{
			return actionPrefix() + "messageUUID";
		}

		public static String voicePlayStopped() 
		{
			return actionPrefix() + "voicePlayStopped";
		}

		public static String voicePlayUuid() 
		{
			return actionPrefix() + "voicePlayUUID";
		}

		public static String voicePlayFileName() 
		{
			return actionPrefix() + "voicePlayFileName";
		}

		public static String voicePlayComplete() 
		{
			return actionPrefix() + "voicePlayComplete";
		}
		
		private static String loginIm() 
		{
			return actionPrefix() + "loginIM";
		}

		public static String loginImId() 
		{
			return actionPrefix() + "loginIMID";
		}

		public static String loginImPass() 
		{
			return actionPrefix() + "loginIMPass";
		}

        /**
         * These later builders follow the same prefix-plus-suffix rule as the earlier groups.
         */
        public static String userOnlineTime() {
            return actionPrefix() + "userOnlineTime";
        }

        public static String userCardInfo() {
            return actionPrefix() + "userCardInfo";
        }
		
        // user
        public static String userId() {
            return actionPrefix() + "userId";
        }
        
        // team card
        public static String teamCardInfo() {
            return actionPrefix() + "teamCardInfo";
        }
        
        // team members
        public static String teamMemberReady() {
            return actionPrefix() + "teamMemberReady";
        }
        
        public static String teamMemberFail() {
            return actionPrefix() + "teamMemberFail";
        }
        
        // team id
        public static String teamId() {
            return actionPrefix() + "teamId";
        }

        public static String foundNewVersion() {
            return actionPrefix() + "foundNewVersion";
        }
        
        // calls
        public static String callHangup() {
            return actionPrefix() + "callHangup";
        }
        
        public static String callCalling() {
            return actionPrefix() + "callCalling";
        }
        
        public static String callError() {
            return actionPrefix() + "callError";
        }
        
        public static String callErrorId() {
            return actionPrefix() + "callErrorID";
        }
        
        public static String getCallFinishedAction() {
            // This is the only builder with a get prefix in its name. It returns
            // "<prefix>.callFinished".
            return actionPrefix() + "callFinished";
        }
        
        public static String success() {
    		return actionPrefix() + "success";
    	}
}
