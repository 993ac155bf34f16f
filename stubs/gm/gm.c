/* Stand-in for GM's library and the Myrinet card. The network's nodes are the lines of the hosts
   file named by GM_HOSTS (stubs/gm/hosts if unset), numbered from 1; this process is the node
   named by GM_HOST. An opened port is a Unix-domain datagram socket named after its node and
   port, so messages are reliable and in order. Each datagram starts with its event type: a
   message, or a send's completion, which a port sends itself so that gm_unknown, called by the
   receiving thread, runs the send's callback as GM does. */
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>
#include "gm.h"

#define MAX_NODES 64

struct gm_port
{
  int fd;
  unsigned int port;
  void *buffer;
  unsigned int size;
  gm_recv_event_t event;
};

/* What a GM_SENT_EVENT datagram carries. */
struct sent
{
  gm_send_completion_callback_t callback;
  void *context;
  gm_status_t status;
};

static char hosts[MAX_NODES][GM_MAX_HOST_NAME_LEN];
static unsigned int node_cnt, this_node;

/* Reads the hosts file and finds this node in it. */
gm_status_t gm_init(void)
{
  char *file = getenv("GM_HOSTS");
  FILE *f = fopen(file ? file : "stubs/gm/hosts", "r");
  if (f == NULL)
    return GM_FAILURE;
  for (node_cnt = 0; node_cnt < MAX_NODES && fscanf(f, "%127s", hosts[node_cnt]) == 1; node_cnt++)
    ;
  fclose(f);
  this_node = getenv("GM_HOST") ? gm_host_name_to_node_id(NULL, getenv("GM_HOST")) : 0;
  return this_node == GM_NO_SUCH_NODE_ID ? GM_NO_SUCH_DEVICE : GM_SUCCESS;
}

/* The socket address of a port on a node, in the abstract namespace. */
static socklen_t address(struct sockaddr_un *a, unsigned int node, unsigned int port)
{
  memset(a, 0, sizeof *a);
  a->sun_family = AF_UNIX;
  return offsetof(struct sockaddr_un, sun_path) + 1
    + snprintf(a->sun_path + 1, sizeof a->sun_path - 1, "gm-%u-%u", node, port);
}

gm_status_t gm_open(struct gm_port **p, unsigned int unit, unsigned int port,
  const char *port_name, enum gm_api_version version)
{
  struct sockaddr_un a;
  struct gm_port *q = calloc(1, sizeof *q);
  q->fd = socket(AF_UNIX, SOCK_DGRAM, 0);
  q->port = port;
  if (bind(q->fd, (struct sockaddr *) &a, address(&a, this_node, port)) < 0) {
    close(q->fd);
    free(q);
    return GM_BUSY;
  }
  *p = q;
  return GM_SUCCESS;
}

gm_status_t gm_get_node_id(struct gm_port *p, unsigned int *n)
{
  *n = this_node;
  return GM_SUCCESS;
}

gm_status_t gm_get_host_name(struct gm_port *p, char name[GM_MAX_HOST_NAME_LEN])
{
  strcpy(name, hosts[this_node - 1]);
  return GM_SUCCESS;
}

unsigned int gm_host_name_to_node_id(struct gm_port *p, char *host_name)
{
  unsigned int n;
  for (n = 0; n < node_cnt; n++)
    if (strcmp(hosts[n], host_name) == 0)
      return n + 1;
  return GM_NO_SUCH_NODE_ID;
}

void *gm_dma_malloc(struct gm_port *p, gm_size_t len)
{
  return malloc(len);
}

gm_size_t gm_max_length_for_size(unsigned int size)
{
  return (1UL << size) - 8;
}

/* The stand-in holds one receive buffer a port, the one provided last. */
void gm_provide_receive_buffer(struct gm_port *p, void *ptr, unsigned int size,
  unsigned int priority)
{
  p->buffer = ptr;
  p->size = size;
}

/* Sends the message, then its completion to this port itself. */
void gm_send_with_callback(struct gm_port *p, void *message, unsigned int size, gm_size_t len,
  unsigned int priority, unsigned int target_node_id, unsigned int target_port_id,
  gm_send_completion_callback_t callback, void *context)
{
  struct sockaddr_un a;
  gm_u8_t type = GM_RECV_EVENT;
  struct sent s = { callback, context, GM_SUCCESS };
  struct iovec iov[2] = { { &type, 1 }, { message, len } };
  struct msghdr m = { .msg_name = &a, .msg_iov = iov, .msg_iovlen = 2 };
  m.msg_namelen = address(&a, target_node_id, target_port_id);
  if (target_node_id == GM_NO_SUCH_NODE_ID || target_node_id > node_cnt)
    s.status = GM_SEND_TARGET_NODE_UNREACHABLE;
  else if (sendmsg(p->fd, &m, 0) < 0)
    s.status = GM_SEND_TARGET_PORT_CLOSED;
  type = GM_SENT_EVENT;
  iov[1].iov_base = &s;
  iov[1].iov_len = sizeof s;
  m.msg_namelen = address(&a, this_node, p->port);
  sendmsg(p->fd, &m, 0);
}

/* Waits for the next datagram; a message goes into the receive buffer. */
gm_recv_event_t *gm_blocking_receive(struct gm_port *p)
{
  gm_u8_t type;
  struct iovec iov[2] = { { &type, 1 }, { p->buffer, gm_max_length_for_size(p->size) } };
  struct msghdr m = { .msg_iov = iov, .msg_iovlen = 2 };
  ssize_t n = recvmsg(p->fd, &m, 0);
  p->event.recv.type = n < 1 ? GM_NO_RECV_EVENT : type;
  p->event.recv.length = n - 1;
  p->event.recv.buffer = p->buffer;
  return &p->event;
}

/* Runs the callback of a completed send. */
void gm_unknown(struct gm_port *p, gm_recv_event_t *e)
{
  struct sent *s = e->recv.buffer;
  if (GM_RECV_EVENT_TYPE(e) == GM_SENT_EVENT)
    s->callback(p, s->context, s->status);
}
