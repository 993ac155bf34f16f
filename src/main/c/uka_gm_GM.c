/* JNI library of uka.gm.GM: opens GM's hardware ports, sends on them and receives from them.
   Built against stubs/gm by default, or against GM's own gm.h and library. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include "gm.h"

/* GM's size class of all messages: a 4-byte vport header and up to GM.MAX_MESSAGE_SIZE bytes. */
#define SIZE 13

/* An opened hardware port: its receive buffer, and the send buffer with the completion that
   its sender waits for. GM.VPort.send lets one thread a port send at a time. */
typedef struct
{
  struct gm_port *port;
  void *rbuf, *sbuf;
  pthread_mutex_t lock;
  pthread_cond_t done;
  int pending;
  gm_status_t status;
} hport_t;

#define HPORT(h) ((hport_t *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_uka_gm_GM_open(JNIEnv *env, jclass cls, jint nr)
{
  hport_t *h = calloc(1, sizeof(hport_t));
  if (gm_init() != GM_SUCCESS || gm_open(&h->port, 0, nr, "uka.gm", GM_API_VERSION) != GM_SUCCESS) {
    free(h);
    return 0;
  }
  h->rbuf = gm_dma_malloc(h->port, gm_max_length_for_size(SIZE));
  h->sbuf = gm_dma_malloc(h->port, gm_max_length_for_size(SIZE));
  pthread_mutex_init(&h->lock, NULL);
  pthread_cond_init(&h->done, NULL);
  gm_provide_receive_buffer(h->port, h->rbuf, SIZE, GM_LOW_PRIORITY);
  return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL Java_uka_gm_GM_nodeId(JNIEnv *env, jclass cls, jlong h)
{
  unsigned int id;
  gm_get_node_id(HPORT(h)->port, &id);
  return id;
}

JNIEXPORT jstring JNICALL Java_uka_gm_GM_hostName(JNIEnv *env, jclass cls, jlong h)
{
  char name[GM_MAX_HOST_NAME_LEN];
  gm_get_host_name(HPORT(h)->port, name);
  return (*env)->NewStringUTF(env, name);
}

/* The node id of a host, or -1 where the network does not know it. */
JNIEXPORT jint JNICALL Java_uka_gm_GM_hostNameToNodeId(JNIEnv *env, jclass cls, jlong h,
  jstring host)
{
  const char *name = (*env)->GetStringUTFChars(env, host, NULL);
  unsigned int id = gm_host_name_to_node_id(HPORT(h)->port, (char *) name);
  (*env)->ReleaseStringUTFChars(env, host, name);
  return id == GM_NO_SUCH_NODE_ID ? -1 : (jint) id;
}

/* Called from gm_unknown in the receiving thread when a send has completed. */
static void sent(struct gm_port *port, void *context, gm_status_t status)
{
  hport_t *h = context;
  pthread_mutex_lock(&h->lock);
  h->status = status;
  h->pending = 0;
  pthread_cond_signal(&h->done);
  pthread_mutex_unlock(&h->lock);
}

/* Sends len bytes of buf behind the target vport's number, and waits for the completion. */
JNIEXPORT jboolean JNICALL Java_uka_gm_GM_send(JNIEnv *env, jclass cls, jlong h, jint node,
  jint hportNr, jint vportNr, jbyteArray buf, jint off, jint len)
{
  hport_t *p = HPORT(h);
  unsigned char *m = p->sbuf;
  m[0] = vportNr >> 24;
  m[1] = vportNr >> 16;
  m[2] = vportNr >> 8;
  m[3] = vportNr;
  (*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *) m + 4);
  pthread_mutex_lock(&p->lock);
  p->pending = 1;
  gm_send_with_callback(p->port, m, SIZE, len + 4, GM_LOW_PRIORITY, node, hportNr, sent, p);
  while (p->pending)
    pthread_cond_wait(&p->done, &p->lock);
  pthread_mutex_unlock(&p->lock);
  return p->status == GM_SUCCESS;
}

/* Waits for the next message, copies it with its header into msg and returns its length. */
JNIEXPORT jint JNICALL Java_uka_gm_GM_receive(JNIEnv *env, jclass cls, jlong h, jbyteArray msg)
{
  hport_t *p = HPORT(h);
  for (;;) {
    gm_recv_event_t *e = gm_blocking_receive(p->port);
    void *m;
    switch (GM_RECV_EVENT_TYPE(e)) {
    case GM_FAST_RECV_EVENT:
    case GM_FAST_PEER_RECV_EVENT:
      m = gm_ntohp(e->recv.message);
      break;
    case GM_RECV_EVENT:
    case GM_PEER_RECV_EVENT:
      m = gm_ntohp(e->recv.buffer);
      break;
    default:
      gm_unknown(p->port, e);
      continue;
    }
    jint len = gm_ntohl(e->recv.length);
    (*env)->SetByteArrayRegion(env, msg, 0, len, m);
    gm_provide_receive_buffer(p->port, p->rbuf, SIZE, GM_LOW_PRIORITY);
    return len;
  }
}
