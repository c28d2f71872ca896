/* native-lib: the configuration strings that com.dorbevia.ConfigWrapper reads. */
#include <jni.h>

#define GETTER(name, value) \
    JNIEXPORT jstring JNICALL Java_com_dorbevia_ConfigWrapper_##name(JNIEnv *env, jobject self) { \
        return (*env)->NewStringUTF(env, value); \
    }

/* The A-named getters carry values that the code keeps hidden from readers; they are not given here, so each is "". */
GETTER(getA653783, "")
GETTER(getA783448, "")
GETTER(getA642293, "")
GETTER(getA672766, "")
GETTER(getA632522, "")
GETTER(getA682265, "")
GETTER(getA521929, "")
GETTER(getA671685, "")
GETTER(getA511448, "")
GETTER(getA561193, "")
GETTER(getA519868, "")
GETTER(getA559412, "")
GETTER(getA599266, "")
GETTER(getA449822, "")
GETTER(getA448349, "")
GETTER(getA478195, "")
GETTER(getA438758, "")

/* The engine's HTTP API on this device */
GETTER(getEngineHost, "127.0.0.1")
GETTER(getEnginePort, "6878")

/* content_id=... is appended */
GETTER(getRequestUrlMediaFile, "/server/api?method=get_media_files&")
/* pid, file index, content descriptor */
GETTER(getRequestUrlHttpFormat, "/ace/getstream?format=json&pid=%s&file_indexes=%s&%s")
/* pid, transcode audio, video and ac3 (1 or 0), file index, content descriptor */
GETTER(getRequestUrlHlsFormat,
       "/ace/manifest.m3u8?format=json&pid=%s&transcode_audio=%d&transcode_video=%d&transcode_ac3=%d&file_indexes=%s&%s")

GETTER(getHttpTaskIsOnline, "/webui/api/service?method=get_version")
GETTER(getHttpTaskGetSetting, "/webui/api/service?method=get_settings")
/* the settings to store are appended as a query */
GETTER(getHttpTaskSetSetting, "/webui/api/service?method=set_settings&")
