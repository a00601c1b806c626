/*
 * Stand-in for the app's native proxy engine (native-lib), built by the Maven build with gcc.
 *
 * It keeps what the app hands it (proxy, rule, settings, DNS servers, boot date), answers
 * CheckRule, queues its own log lines for LogProcessor.getLogMessage, and while the VPN runs reads
 * IP packets from the TUN descriptor and keeps one session per flow for GetCurrentConnections and
 * the statistics text. It sends nothing anywhere: no proxy connection is made and no answer comes
 * back, so downstream byte counts stay 0.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

/* LogProcessor.LogLevel ordinals */
enum { LOG_ALWAYS = 0, LOG_ERROR = 1, LOG_NORMAL = 2, LOG_VERBOSE = 3, LOG_DEBUG = 4 };

#define LOG_QUEUE_MAX 1000
#define CLOSED_SESSION_KEEP_SECONDS 2

typedef struct LogLine {
    int level;
    int uid;
    long long time;
    char *text;
    struct LogLine *next;
} LogLine;

typedef struct Session {
    long long id;
    int protocol; /* 6 TCP, 17 UDP */
    int family;
    unsigned char source[16], destination[16];
    int sourcePort, destinationPort;
    int uid;
    char target[80];
    char status[32];
    long long upstream;
    long long firstTime, lastTime, closedTime;
    int direct;
    struct Session *next;
} Session;

static JavaVM *gVm = NULL;
static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t gLogCond = PTHREAD_COND_INITIALIZER;

static LogLine *gLogHead = NULL, *gLogTail = NULL;
static int gLogCount = 0;
static int gScreenLevel = LOG_NORMAL, gFileLevel = 0;

static char gProxyType[16] = "NO_PROXY", gProxyAddress[256] = "", gProxyUser[128] = "";
static int gProxyPort = 0;
static int gRuleSet = 0, gRuleIsProcess = 1;
static char gRuleAddresses[512] = "", gRulePorts[256] = "";
static int gResolveThroughProxy = 0, gBlockUdp = 0;
static char gDns1[64] = "", gDns2[64] = "";
static long long gBootDate = 0;

static Session *gSessions = NULL;
static long long gNextSessionId = 1, gTotalSessions = 0, gTotalUpstream = 0, gTotalPackets = 0;
static int gRunning = 0, gStopRequested = 0, gTunFd = -1;
static long long gRunningSince = 0, gStoppedAt = 0;
static pthread_t gReader;
static jobject gService = NULL;
static jmethodID gOwnerUidMethod = NULL;

static long long now_seconds(void) { return (long long) time(NULL); }

static void format_date(long long seconds, char *out, size_t size) {
    time_t t = (time_t) seconds;
    struct tm tm;
    localtime_r(&t, &tm);
    strftime(out, size, "%Y-%m-%d %H:%M:%S", &tm);
}

/* Appends a line to the engine's log queue; the caller holds gLock. */
static void log_locked(int level, int uid, const char *format, ...) {
    LogLine *line = calloc(1, sizeof(LogLine));
    char text[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof(text), format, args);
    va_end(args);
    line->level = level;
    line->uid = uid;
    line->time = now_seconds();
    line->text = strdup(text);
    if (gLogTail) gLogTail->next = line; else gLogHead = line;
    gLogTail = line;
    if (++gLogCount > LOG_QUEUE_MAX) {
        LogLine *oldest = gLogHead;
        gLogHead = oldest->next;
        free(oldest->text);
        free(oldest);
        gLogCount--;
    }
    pthread_cond_signal(&gLogCond);
}

static void copy_java_string(JNIEnv *env, jstring value, char *out, size_t size) {
    out[0] = 0;
    if (value == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static int is_direct(void) { return strcmp(gProxyType, "SOCKS") != 0 && strcmp(gProxyType, "HTTPS") != 0; }

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    gVm = vm;
    return JNI_VERSION_1_6;
}

/* ---------- rule checks ---------- */

static int parse_number(const char *text, long max, long *value) {
    char *end;
    if (*text < '0' || *text > '9') return 0;
    errno = 0;
    *value = strtol(text, &end, 10);
    return *end == 0 && errno == 0 && *value <= max;
}

static int is_ip(const char *text) {
    unsigned char buffer[16];
    return inet_pton(AF_INET, text, buffer) == 1 || inet_pton(AF_INET6, text, buffer) == 1;
}

static int is_host_name(const char *text) {
    size_t length = strlen(text), labelLength = 0;
    int hasLetter = 0;
    if (length == 0 || length > 253) return 0;
    for (const char *c = text; ; c++) {
        if (*c == '.' || *c == 0) {
            if (labelLength == 0 || labelLength > 63 || c[-1] == '-') return 0;
            if (*c == 0) break;
            labelLength = 0;
            continue;
        }
        if (*c == '*' || (*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z')) hasLetter = 1;
        else if (!(*c >= '0' && *c <= '9') && !(*c == '-' && labelLength > 0)) return 0;
        labelLength++;
    }
    return hasLetter;
}

static int is_address(char *token) {
    char *slash = strchr(token, '/');
    if (slash == NULL) return is_ip(token) || is_host_name(token);
    long prefix;
    unsigned char buffer[16];
    *slash = 0;
    int v4 = inet_pton(AF_INET, token, buffer) == 1, v6 = inet_pton(AF_INET6, token, buffer) == 1;
    *slash = '/';
    return (v4 || v6) && parse_number(slash + 1, v4 ? 32 : 128, &prefix);
}

static int is_port(char *token) {
    char *dash = strchr(token, '-');
    long first, last;
    if (dash == NULL) return parse_number(token, 65535, &first) && first > 0;
    *dash = 0;
    int ok = parse_number(token, 65535, &first) && parse_number(dash + 1, 65535, &last) && first > 0 && first <= last;
    *dash = '-';
    return ok;
}

/* "" when every entry is valid, else an error naming the first bad one. */
static void check_rule(const char *addresses, const char *ports, char *error, size_t size) {
    char *copy = strdup(addresses), *state, *token;
    error[0] = 0;
    for (token = strtok_r(copy, " \t\r\n", &state); token; token = strtok_r(NULL, " \t\r\n", &state)) {
        if (!is_address(token)) {
            snprintf(error, size, "Invalid address: %s", token);
            break;
        }
    }
    free(copy);
    if (error[0]) return;
    copy = strdup(ports);
    for (token = strtok_r(copy, " ,\t\r\n", &state); token; token = strtok_r(NULL, " ,\t\r\n", &state)) {
        if (!is_port(token)) {
            snprintf(error, size, "Invalid port: %s", token);
            break;
        }
    }
    free(copy);
}

/* ---------- MainActivity ---------- */

JNIEXPORT jstring JNICALL
Java_com_cyvania_proxifier_MainActivity_CheckRule(JNIEnv *env, jclass clazz, jboolean isProcess, jstring addresses, jstring ports) {
    char addressText[512], portText[256], error[600];
    copy_java_string(env, addresses, addressText, sizeof(addressText));
    copy_java_string(env, ports, portText, sizeof(portText));
    check_rule(addressText, portText, error, sizeof(error));
    return (*env)->NewStringUTF(env, error);
}

JNIEXPORT jboolean JNICALL
Java_com_cyvania_proxifier_MainActivity_SetRule(JNIEnv *env, jobject thiz, jboolean isProcess, jstring addresses, jstring ports) {
    char error[600];
    pthread_mutex_lock(&gLock);
    copy_java_string(env, addresses, gRuleAddresses, sizeof(gRuleAddresses));
    copy_java_string(env, ports, gRulePorts, sizeof(gRulePorts));
    gRuleIsProcess = isProcess;
    gRuleSet = 1;
    check_rule(gRuleAddresses, gRulePorts, error, sizeof(error));
    log_locked(LOG_NORMAL, -2, "Rule: %s", isProcess ? "only the following applications" : "all applications except the following");
    if (error[0]) log_locked(LOG_ERROR, -2, "Rule: %s", error);
    pthread_mutex_unlock(&gLock);
    return error[0] == 0;
}

JNIEXPORT void JNICALL
Java_com_cyvania_proxifier_MainActivity_SetProxyParamToNative(JNIEnv *env, jobject thiz, jstring type, jstring url, jint port, jstring user, jstring password) {
    pthread_mutex_lock(&gLock);
    copy_java_string(env, type, gProxyType, sizeof(gProxyType));
    copy_java_string(env, url, gProxyAddress, sizeof(gProxyAddress));
    copy_java_string(env, user, gProxyUser, sizeof(gProxyUser));
    gProxyPort = port;
    if (is_direct()) log_locked(LOG_NORMAL, -2, "Proxy: none, connections go direct");
    else log_locked(LOG_NORMAL, -2, "Proxy: %s %s:%d%s%s", gProxyType, gProxyAddress, gProxyPort, gProxyUser[0] ? " user " : "", gProxyUser);
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT jboolean JNICALL
Java_com_cyvania_proxifier_MainActivity_SetSettings(JNIEnv *env, jclass clazz, jboolean resolveThroughProxy, jboolean blockUdp, jint logScreenLevel, jint logFileLevel) {
    pthread_mutex_lock(&gLock);
    gResolveThroughProxy = resolveThroughProxy;
    gBlockUdp = blockUdp;
    gScreenLevel = logScreenLevel;
    gFileLevel = logFileLevel;
    log_locked(LOG_VERBOSE, -2, "Settings: resolve host names through proxy %s, block UDP %s, screen log level %d, file log level %d",
               resolveThroughProxy ? "on" : "off", blockUdp ? "on" : "off", logScreenLevel, logFileLevel);
    pthread_mutex_unlock(&gLock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_cyvania_proxifier_MainActivity_SetBootDate(JNIEnv *env, jobject thiz, jlong bootSeconds) {
    char date[32];
    pthread_mutex_lock(&gLock);
    gBootDate = bootSeconds > 0 ? bootSeconds : now_seconds();
    format_date(gBootDate, date, sizeof(date));
    log_locked(LOG_DEBUG, -2, "Boot date: %s", date);
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL
Java_com_cyvania_proxifier_MainActivity_MakeNativeCrash(JNIEnv *env, jobject thiz, jlong arg) {
    abort();
}

/* Drops sessions that closed a while ago; the caller holds gLock. */
static void purge_closed_locked(void) {
    long long now = now_seconds();
    for (Session **link = &gSessions; *link;) {
        Session *session = *link;
        if (session->closedTime && now - session->closedTime >= CLOSED_SESSION_KEEP_SECONDS) {
            *link = session->next;
            free(session);
        } else {
            link = &session->next;
        }
    }
}

JNIEXPORT jlong JNICALL
Java_com_cyvania_proxifier_MainActivity_GetCurrentConnections(JNIEnv *env, jobject thiz, jlong startSessionId, jlongArray connectionBuffer, jbyteArray targetBuffer, jbyteArray statusBuffer) {
    Session *found = NULL;
    jlong data[14] = {0};
    pthread_mutex_lock(&gLock);
    purge_closed_locked();
    for (Session *session = gSessions; session; session = session->next) {
        if (session->id > startSessionId && (found == NULL || session->id < found->id)) found = session;
    }
    if (found == NULL) {
        pthread_mutex_unlock(&gLock);
        return -1;
    }
    int targetLength = (int) strlen(found->target), statusLength = (int) strlen(found->status);
    data[0] = found->id;
    data[1] = found->protocol == 6 ? 4 : 1;
    data[2] = found->uid;
    data[3] = targetLength;
    data[4] = found->upstream;
    data[6] = statusLength;
    data[7] = found->firstTime;
    data[8] = found->lastTime;
    data[13] = found->direct;
    (*env)->SetLongArrayRegion(env, connectionBuffer, 0, 14, data);
    (*env)->SetByteArrayRegion(env, targetBuffer, 0, targetLength, (const jbyte *) found->target);
    (*env)->SetByteArrayRegion(env, statusBuffer, 0, statusLength, (const jbyte *) found->status);
    jlong id = found->id;
    pthread_mutex_unlock(&gLock);
    return id;
}

JNIEXPORT jstring JNICALL
Java_com_cyvania_proxifier_MainActivity_GetStatisticsFromNative(JNIEnv *env, jclass clazz, jboolean isUpdateInterfaceCounter) {
    char text[4096], date[32];
    int length = 0, active = 0;
    pthread_mutex_lock(&gLock);
    purge_closed_locked();
    for (Session *session = gSessions; session; session = session->next) active++;
    if (gRunning) {
        format_date(gRunningSince, date, sizeof(date));
        length += snprintf(text + length, sizeof(text) - length, "VPN: running since %s\n", date);
    } else if (gStoppedAt) {
        format_date(gStoppedAt, date, sizeof(date));
        length += snprintf(text + length, sizeof(text) - length, "VPN: stopped since %s\n", date);
    } else {
        length += snprintf(text + length, sizeof(text) - length, "VPN: stopped\n");
    }
    if (is_direct()) length += snprintf(text + length, sizeof(text) - length, "Proxy: none\n");
    else length += snprintf(text + length, sizeof(text) - length, "Proxy: %s %s:%d%s%s\n", gProxyType, gProxyAddress, gProxyPort,
                            gProxyUser[0] ? " user " : "", gProxyUser);
    length += snprintf(text + length, sizeof(text) - length, "Rule: %s\n", !gRuleSet ? "none"
                       : gRuleIsProcess ? "only the following applications" : "all applications except the following");
    if (gRuleAddresses[0]) length += snprintf(text + length, sizeof(text) - length, "Rule addresses: %s\n", gRuleAddresses);
    if (gRulePorts[0]) length += snprintf(text + length, sizeof(text) - length, "Rule ports: %s\n", gRulePorts);
    length += snprintf(text + length, sizeof(text) - length, "Resolve host names through proxy: %s\nBlock UDP: %s\n",
                       gResolveThroughProxy ? "on" : "off", gBlockUdp ? "on" : "off");
    length += snprintf(text + length, sizeof(text) - length, "DNS servers: %s%s%s\n", gDns1[0] ? gDns1 : "none", gDns2[0] ? ", " : "", gDns2);
    length += snprintf(text + length, sizeof(text) - length, "Sessions: %d active, %lld total\n", active, gTotalSessions);
    snprintf(text + length, sizeof(text) - length, "Packets: %lld\nSent: %lld bytes\nReceived: 0 bytes\n", gTotalPackets, gTotalUpstream);
    pthread_mutex_unlock(&gLock);
    return (*env)->NewStringUTF(env, text);
}

/* ---------- LogProcessor ---------- */

JNIEXPORT jboolean JNICALL
Java_com_cyvania_proxifier_LogProcessor_getLogMessage(JNIEnv *env, jobject thiz, jintArray intData, jlongArray timeData, jbyteArray screenData, jbyteArray fileData) {
    jint ints[4] = {0};
    jlong times[1] = {now_seconds()};
    pthread_mutex_lock(&gLock);
    if (gLogHead == NULL) {
        struct timespec deadline;
        clock_gettime(CLOCK_REALTIME, &deadline);
        deadline.tv_sec += 1;
        pthread_cond_timedwait(&gLogCond, &gLock, &deadline);
    }
    LogLine *line = gLogHead;
    if (line) {
        gLogHead = line->next;
        if (gLogHead == NULL) gLogTail = NULL;
        gLogCount--;
    }
    int screenLevel = gScreenLevel, fileLevel = gFileLevel;
    pthread_mutex_unlock(&gLock);
    if (line) {
        int length = (int) strlen(line->text);
        if (length > (*env)->GetArrayLength(env, screenData)) length = (*env)->GetArrayLength(env, screenData);
        ints[0] = line->level == LOG_ERROR;
        ints[1] = line->uid;
        /* the same choice LogProcessor.L makes for lines logged from Java */
        if (line->level == LOG_ALWAYS || screenLevel >= line->level) {
            ints[2] = length;
            (*env)->SetByteArrayRegion(env, screenData, 0, length, (const jbyte *) line->text);
        }
        if (fileLevel != 0 && fileLevel >= line->level) {
            ints[3] = length;
            (*env)->SetByteArrayRegion(env, fileData, 0, length, (const jbyte *) line->text);
        }
        times[0] = line->time;
        free(line->text);
        free(line);
    }
    (*env)->SetIntArrayRegion(env, intData, 0, 4, ints);
    (*env)->SetLongArrayRegion(env, timeData, 0, 1, times);
    return JNI_TRUE;
}

/* ---------- ProxifierVpnService ---------- */

JNIEXPORT void JNICALL
Java_com_cyvania_proxifier_ProxifierVpnService_SetDnsServer(JNIEnv *env, jclass clazz, jstring dnsServer1, jstring dnsServer2) {
    pthread_mutex_lock(&gLock);
    copy_java_string(env, dnsServer1, gDns1, sizeof(gDns1));
    copy_java_string(env, dnsServer2, gDns2, sizeof(gDns2));
    log_locked(LOG_NORMAL, -2, "DNS servers: %s%s%s", gDns1, gDns2[0] ? ", " : "", gDns2);
    pthread_mutex_unlock(&gLock);
}

static int owner_uid(JNIEnv *env, int protocol, int family, const unsigned char *source, int sourcePort, const unsigned char *destination, int destinationPort) {
    char sourceText[64], destinationText[64];
    inet_ntop(family, source, sourceText, sizeof(sourceText));
    inet_ntop(family, destination, destinationText, sizeof(destinationText));
    jstring sourceString = (*env)->NewStringUTF(env, sourceText), destinationString = (*env)->NewStringUTF(env, destinationText);
    int uid = (*env)->CallIntMethod(env, gService, gOwnerUidMethod, protocol, sourceString, sourcePort, destinationString, destinationPort);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        uid = -1;
    }
    (*env)->DeleteLocalRef(env, sourceString);
    (*env)->DeleteLocalRef(env, destinationString);
    return uid;
}

/* Accounts one IP packet from the TUN device to its flow's session. */
static void handle_packet(JNIEnv *env, const unsigned char *packet, int length) {
    int version = packet[0] >> 4, family, protocol, headerLength;
    const unsigned char *source, *destination;
    if (version == 4) {
        family = AF_INET;
        headerLength = (packet[0] & 0x0f) * 4;
        protocol = packet[9];
        source = packet + 12;
        destination = packet + 16;
    } else {
        family = AF_INET6;
        headerLength = 40;
        protocol = packet[6];
        source = packet + 8;
        destination = packet + 24;
    }
    if ((protocol != 6 && protocol != 17) || length < headerLength + 8) return;
    const unsigned char *transport = packet + headerLength;
    int sourcePort = transport[0] << 8 | transport[1], destinationPort = transport[2] << 8 | transport[3];
    int payload = protocol == 6 ? length - headerLength - (transport[12] >> 4) * 4 : length - headerLength - 8;
    int tcpFlags = protocol == 6 ? transport[13] : 0;
    int addressLength = family == AF_INET ? 4 : 16;
    long long now = now_seconds();

    pthread_mutex_lock(&gLock);
    gTotalPackets++;
    Session *session = gSessions;
    for (; session; session = session->next) {
        if (session->protocol == protocol && session->family == family && session->sourcePort == sourcePort &&
            session->destinationPort == destinationPort && session->closedTime == 0 &&
            memcmp(session->source, source, addressLength) == 0 && memcmp(session->destination, destination, addressLength) == 0) break;
    }
    if (session == NULL) {
        if (protocol == 6 && (tcpFlags & 0x05)) { /* FIN or RST of an unknown flow */
            pthread_mutex_unlock(&gLock);
            return;
        }
        pthread_mutex_unlock(&gLock);
        int uid = owner_uid(env, protocol, family, source, sourcePort, destination, destinationPort);
        pthread_mutex_lock(&gLock);
        session = calloc(1, sizeof(Session));
        session->id = gNextSessionId++;
        session->protocol = protocol;
        session->family = family;
        memcpy(session->source, source, addressLength);
        memcpy(session->destination, destination, addressLength);
        session->sourcePort = sourcePort;
        session->destinationPort = destinationPort;
        session->uid = uid;
        session->firstTime = now;
        session->direct = is_direct();
        char address[64];
        inet_ntop(family, destination, address, sizeof(address));
        snprintf(session->target, sizeof(session->target), family == AF_INET ? "%s:%d" : "[%s]:%d", address, destinationPort);
        snprintf(session->status, sizeof(session->status), "%s", protocol == 6 ? "connecting" : "established");
        if (protocol == 17 && gBlockUdp && destinationPort != 53) snprintf(session->status, sizeof(session->status), "blocked");
        session->next = gSessions;
        gSessions = session;
        gTotalSessions++;
        log_locked(LOG_NORMAL, uid, "New %s session %lld to %s (uid %d)%s", protocol == 6 ? "TCP" : "UDP", session->id,
                   session->target, uid, session->direct ? " direct" : "");
    }
    session->lastTime = now;
    if (payload > 0 && strcmp(session->status, "blocked") != 0) {
        session->upstream += payload;
        gTotalUpstream += payload;
        snprintf(session->status, sizeof(session->status), "established");
    }
    if (tcpFlags & 0x05) {
        snprintf(session->status, sizeof(session->status), "closed");
        session->closedTime = now;
    }
    pthread_mutex_unlock(&gLock);
}

/* Reads the TUN descriptor until StopEngine; packets are framed by their IP length field, so a
 * stream carrying several packets per read is taken apart the same way. */
static void *reader_thread(void *argument) {
    JNIEnv *env;
    unsigned char buffer[65536 * 2];
    int filled = 0;
    (*gVm)->AttachCurrentThread(gVm, (void **) &env, NULL);
    for (;;) {
        pthread_mutex_lock(&gLock);
        int stop = gStopRequested, fd = gTunFd;
        pthread_mutex_unlock(&gLock);
        if (stop) break;
        struct pollfd pollFd = {fd, POLLIN, 0};
        if (poll(&pollFd, 1, 200) <= 0 || !(pollFd.revents & POLLIN)) continue;
        ssize_t count = read(fd, buffer + filled, sizeof(buffer) - filled);
        if (count <= 0) {
            pthread_mutex_lock(&gLock);
            log_locked(LOG_ERROR, -2, "TUN read failed: %s", count == 0 ? "end of stream" : strerror(errno));
            pthread_mutex_unlock(&gLock);
            break;
        }
        filled += (int) count;
        while (filled >= 20) {
            int version = buffer[0] >> 4, length;
            if (version == 4) length = buffer[2] << 8 | buffer[3];
            else if (version == 6) length = 40 + (buffer[4] << 8 | buffer[5]);
            else { filled = 0; break; } /* not an IP packet: drop what is buffered */
            if (length < 20 || length > 65535) { filled = 0; break; }
            if (filled < length) break;
            handle_packet(env, buffer, length);
            memmove(buffer, buffer + length, filled - length);
            filled -= length;
        }
    }
    (*gVm)->DetachCurrentThread(gVm);
    return NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_cyvania_proxifier_ProxifierVpnService_StartEngine(JNIEnv *env, jobject thiz, jint tunFd) {
    pthread_mutex_lock(&gLock);
    if (gRunning) {
        pthread_mutex_unlock(&gLock);
        return JNI_FALSE;
    }
    gService = (*env)->NewGlobalRef(env, thiz);
    gOwnerUidMethod = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "getConnectionOwnerUid",
                                          "(ILjava/lang/String;ILjava/lang/String;I)I");
    gTunFd = tunFd;
    gStopRequested = 0;
    gRunning = 1;
    gRunningSince = now_seconds();
    log_locked(LOG_NORMAL, -2, "VPN started");
    pthread_mutex_unlock(&gLock);
    pthread_create(&gReader, NULL, reader_thread, NULL);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_cyvania_proxifier_ProxifierVpnService_StopEngine(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&gLock);
    if (!gRunning) {
        pthread_mutex_unlock(&gLock);
        return;
    }
    gStopRequested = 1;
    pthread_mutex_unlock(&gLock);
    pthread_join(gReader, NULL);
    pthread_mutex_lock(&gLock);
    while (gSessions) {
        Session *session = gSessions;
        gSessions = session->next;
        free(session);
    }
    (*env)->DeleteGlobalRef(env, gService);
    gService = NULL;
    gRunning = 0;
    gTunFd = -1;
    gStoppedAt = now_seconds();
    log_locked(LOG_NORMAL, -2, "VPN stopped");
    pthread_mutex_unlock(&gLock);
}
