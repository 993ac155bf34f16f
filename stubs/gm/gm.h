/* Stand-in for GM's gm.h, for machines without a Myrinet card and GM's library: only the types
   and calls that src/main/c/uka_gm_GM.c uses. gm.c implements them over Unix-domain sockets. */
#ifndef GM_H
#define GM_H

#define GM_MAX_HOST_NAME_LEN 128
#define GM_NO_SUCH_NODE_ID 0
#define GM_LOW_PRIORITY 0

enum gm_api_version { GM_API_VERSION = 0x200 };

typedef enum
{
  GM_SUCCESS, GM_FAILURE, GM_BUSY, GM_NO_SUCH_DEVICE,
  GM_SEND_TARGET_PORT_CLOSED, GM_SEND_TARGET_NODE_UNREACHABLE
} gm_status_t;

/* Event types; the stand-in delivers no fast events, and a send's completion as GM_SENT_EVENT. */
enum
{
  GM_NO_RECV_EVENT, GM_RECV_EVENT, GM_PEER_RECV_EVENT, GM_FAST_RECV_EVENT,
  GM_FAST_PEER_RECV_EVENT, GM_SENT_EVENT
};

typedef unsigned char gm_u8_t;
typedef unsigned long gm_size_t;

struct gm_port;

typedef union gm_recv_event
{
  struct
  {
    gm_u8_t type;
    unsigned int length;
    void *buffer, *message;
  } recv;
} gm_recv_event_t;

/* The stand-in keeps its fields in host order. */
#define gm_ntohl(x) (x)
#define gm_ntohp(x) (x)
#define GM_RECV_EVENT_TYPE(e) ((e)->recv.type)

typedef void (*gm_send_completion_callback_t)(struct gm_port *p, void *context,
  gm_status_t status);

gm_status_t gm_init(void);
gm_status_t gm_open(struct gm_port **p, unsigned int unit, unsigned int port,
  const char *port_name, enum gm_api_version version);
gm_status_t gm_get_node_id(struct gm_port *p, unsigned int *n);
gm_status_t gm_get_host_name(struct gm_port *p, char name[GM_MAX_HOST_NAME_LEN]);
unsigned int gm_host_name_to_node_id(struct gm_port *p, char *host_name);
void *gm_dma_malloc(struct gm_port *p, gm_size_t len);
gm_size_t gm_max_length_for_size(unsigned int size);
void gm_provide_receive_buffer(struct gm_port *p, void *ptr, unsigned int size,
  unsigned int priority);
void gm_send_with_callback(struct gm_port *p, void *message, unsigned int size, gm_size_t len,
  unsigned int priority, unsigned int target_node_id, unsigned int target_port_id,
  gm_send_completion_callback_t callback, void *context);
gm_recv_event_t *gm_blocking_receive(struct gm_port *p);
void gm_unknown(struct gm_port *p, gm_recv_event_t *e);

#endif
