/*
 * libPackeSave: the JNI library behind jp.co.galsalia.NativeFuncs, for Linux (Android or desktop).
 * It waits on the VPN's TUN fd with epoll, finds the uid owning a local TCP/UDP port in /proc/net,
 * reads per-uid traffic from /proc/net/xt_qtaguid/stats and sums packet bytes for checksums.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/epoll.h>

#define MAX_EPOLLS 16
#define WAIT_TIMEOUT_MS 100

/* Epoll instances keyed by the TUN fd; used under the class lock. */
static struct { int tunFd; int epollFd; } epolls[MAX_EPOLLS];
static int epollCount = 0;

/* Per-uid traffic: rx/tx on mobile and on Wi-Fi interfaces. */
struct uid_io { int uid; jlong rx3g, tx3g, rxWifi, txWifi; };

static int find_epoll(int tunFd)
{
	for (int i = 0; i < epollCount; i++) {
		if (epolls[i].tunFd == tunFd)
			return i;
	}
	return -1;
}

static int uid_for_port(const char *path, int port)
{
	char line[512];
	unsigned int localPort;
	int uid;
	FILE *f = fopen(path, "r");

	if (f == NULL)
		return -1;
	if (fgets(line, sizeof(line), f) == NULL) {	/* header */
		fclose(f);
		return -1;
	}
	while (fgets(line, sizeof(line), f) != NULL) {
		if (sscanf(line, " %*d: %*[0-9A-Fa-f]:%x %*[0-9A-Fa-f]:%*x %*x %*x:%*x %*x:%*x %*x %d",
				&localPort, &uid) == 2 && (int)localPort == port) {
			fclose(f);
			return uid;
		}
	}
	fclose(f);
	return -1;
}

/* Reads the untagged rows of xt_qtaguid/stats summed per uid; returns the count, 0 if absent. */
static int read_uid_io(struct uid_io **out)
{
	char line[512], iface[64];
	unsigned long long tag, rx, tx;
	int uid, count = 0, cap = 0;
	struct uid_io *list = NULL;
	FILE *f = fopen("/proc/net/xt_qtaguid/stats", "r");

	*out = NULL;
	if (f == NULL)
		return 0;
	while (fgets(line, sizeof(line), f) != NULL) {
		int i;
		if (sscanf(line, "%*d %63s %llx %d %*d %llu %*u %llu", iface, &tag, &uid, &rx, &tx) != 5
				|| tag != 0 || strcmp(iface, "lo") == 0)
			continue;
		for (i = 0; i < count && list[i].uid != uid; i++)
			;
		if (i == count) {
			if (count == cap) {
				struct uid_io *grown = realloc(list, (cap + 32) * sizeof(*list));
				if (grown == NULL)
					break;
				list = grown;
				cap += 32;
			}
			memset(&list[count], 0, sizeof(*list));
			list[count++].uid = uid;
		}
		if (strncmp(iface, "wlan", 4) == 0) {
			list[i].rxWifi += rx;
			list[i].txWifi += tx;
		} else {
			list[i].rx3g += rx;
			list[i].tx3g += tx;
		}
	}
	fclose(f);
	*out = list;
	return count;
}

JNIEXPORT void JNICALL Java_jp_co_galsalia_NativeFuncs_init(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_jp_co_galsalia_NativeFuncs_finish(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_jp_co_galsalia_NativeFuncs_finishEPoll(JNIEnv *env, jclass cls, jint tunFd)
{
	int i = find_epoll(tunFd);

	if (i < 0)
		return;
	close(epolls[i].epollFd);
	epolls[i] = epolls[--epollCount];
}

JNIEXPORT jint JNICALL Java_jp_co_galsalia_NativeFuncs_createEPoll(JNIEnv *env, jclass cls, jint tunFd)
{
	struct epoll_event ev;
	int epollFd;

	/* A stale entry for a reused fd number is replaced. */
	Java_jp_co_galsalia_NativeFuncs_finishEPoll(env, cls, tunFd);
	if (epollCount == MAX_EPOLLS)
		return -1;
	epollFd = epoll_create1(EPOLL_CLOEXEC);
	if (epollFd < 0)
		return -1;
	memset(&ev, 0, sizeof(ev));
	ev.events = EPOLLIN;
	ev.data.fd = tunFd;
	if (epoll_ctl(epollFd, EPOLL_CTL_ADD, tunFd, &ev) < 0) {
		close(epollFd);
		return -1;
	}
	epolls[epollCount].tunFd = tunFd;
	epolls[epollCount].epollFd = epollFd;
	epollCount++;
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_galsalia_NativeFuncs_waitEPoll(JNIEnv *env, jclass cls, jint tunFd)
{
	struct epoll_event ev;
	int i, n, epollFd;

	/* Only the look-up takes the class lock: other calls need not wait out the wait. */
	(*env)->MonitorEnter(env, cls);
	i = find_epoll(tunFd);
	epollFd = i < 0 ? -1 : epolls[i].epollFd;
	(*env)->MonitorExit(env, cls);
	if (epollFd < 0)
		return -1;
	n = epoll_wait(epollFd, &ev, 1, WAIT_TIMEOUT_MS);
	if (n < 0 && errno == EINTR)
		return 0;
	return n;
}

JNIEXPORT jint JNICALL Java_jp_co_galsalia_NativeFuncs_getUidForTCPPort(JNIEnv *env, jclass cls, jint port)
{
	int uid = uid_for_port("/proc/net/tcp", port);
	return uid >= 0 ? uid : uid_for_port("/proc/net/tcp6", port);
}

JNIEXPORT jint JNICALL Java_jp_co_galsalia_NativeFuncs_getUidForUDPPort(JNIEnv *env, jclass cls, jint port)
{
	int uid = uid_for_port("/proc/net/udp", port);
	return uid >= 0 ? uid : uid_for_port("/proc/net/udp6", port);
}

JNIEXPORT jint JNICALL Java_jp_co_galsalia_NativeFuncs_readUidIoBytes(JNIEnv *env, jclass cls)
{
	struct uid_io *list;
	int count = read_uid_io(&list);

	free(list);
	return count;
}

/* Called as getUidIoBytes(n, uids, read3g, write3g, readWifi, writeWifi) by TetherTrafficCounter. */
JNIEXPORT jint JNICALL Java_jp_co_galsalia_NativeFuncs_getUidIoBytes(JNIEnv *env, jclass cls, jint max,
		jintArray uids, jlongArray rx3g, jlongArray tx3g, jlongArray rxWifi, jlongArray txWifi)
{
	struct uid_io *list;
	int count = read_uid_io(&list);

	if (count > max)
		count = max;
	for (int i = 0; i < count; i++) {
		(*env)->SetIntArrayRegion(env, uids, i, 1, &list[i].uid);
		(*env)->SetLongArrayRegion(env, rx3g, i, 1, &list[i].rx3g);
		(*env)->SetLongArrayRegion(env, tx3g, i, 1, &list[i].tx3g);
		(*env)->SetLongArrayRegion(env, rxWifi, i, 1, &list[i].rxWifi);
		(*env)->SetLongArrayRegion(env, txWifi, i, 1, &list[i].txWifi);
	}
	free(list);
	return count;
}

/* Called as calculateSum(data, offset, length) by PacketBuilder.checksumPart, whose loop it matches. */
JNIEXPORT jint JNICALL Java_jp_co_galsalia_NativeFuncs_calculateSum(JNIEnv *env, jclass cls, jbyteArray array,
		jint offset, jint length)
{
	unsigned int sum = 0;
	unsigned char *data = (*env)->GetPrimitiveArrayCritical(env, array, NULL);

	if (data == NULL)
		return 0;
	for (; length > 1; offset += 2, length -= 2) {
		sum += (data[offset] << 8) | data[offset + 1];
		if (sum > 0xFFFF)
			sum = (sum & 0xFFFF) + 1;
	}
	if (length > 0) {
		sum += data[offset] << 8;
		if (sum > 0xFFFF)
			sum = (sum & 0xFFFF) + 1;
	}
	(*env)->ReleasePrimitiveArrayCritical(env, array, data, JNI_ABORT);
	return ~sum & 0xFFFF;
}

/* Stands for key material that the library would hold and that is absent: the argument itself. */
JNIEXPORT jstring JNICALL Java_jp_co_galsalia_NativeFuncs_getKeyStr(JNIEnv *env, jclass cls, jstring s)
{
	return s;
}
