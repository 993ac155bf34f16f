# Builds the JNI libraries into target/native; mvn runs it with JAVA_HOME set. GM_CFLAGS, GM_SRC
# and GM_LIBS name stubs/gm, the stand-in for GM; for a real GM, give its include folder and
# library, e.g. make GM_CFLAGS=-I/opt/gm/include GM_SRC= GM_LIBS="-L/opt/gm/lib -lgm"
OUT = target/native
GM_CFLAGS = -Istubs/gm
GM_SRC = stubs/gm/gm.c
GM_LIBS =
CFLAGS = -O2 -Wall -fPIC -shared -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux

all: $(OUT)/libuka_gm_PinTest.so $(OUT)/libuka_gm_GM.so

$(OUT)/libuka_gm_PinTest.so: src/main/c/uka_gm_PinTest.c
	mkdir -p $(OUT)
	$(CC) $(CFLAGS) -o $@ $^

$(OUT)/libuka_gm_GM.so: src/main/c/uka_gm_GM.c $(GM_SRC)
	mkdir -p $(OUT)
	$(CC) $(CFLAGS) $(GM_CFLAGS) -o $@ $^ $(GM_LIBS) -lpthread
