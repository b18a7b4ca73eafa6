/*
 * Learns a 256-colour palette from a buffer of byte triples with a self-organising network of
 * neurons and answers nearest-colour lookups against it. quantize runs the steps in the order they
 * depend on. learn pulls neurons toward sampled pixels, normalizeNetwork removes the fixed-point
 * scaling and stamps each neuron's number, sortNetwork orders by the second channel and fills
 * netindex, and getColormap builds the palette. findClosest relies on the sorted network and
 * netindex that quantize leaves behind. The network, bias, freq and radpower arrays are shared
 * state that each step updates in place.
 */
package app.gallery;

 class PaletteQuantizer {

    protected int netsize = 256; /* number of colours used */
    protected int prime1 = 499;
    protected int prime2 = 491;
    protected int prime3 = 487;
    protected int prime4 = 503;
    /**
     * 3 * 503 = 1509 bytes; learn samples every pixel of any input shorter than this.
     */
    protected int minpicturebytes = (3 * prime4);

    protected int maxnetpos = (netsize - 1);
    /**
     * During learning, channel values are held scaled by 16, so byte 255 is held as 4080.
     */
    protected int netbiasshift = 4; /* bias for colour values */
    protected int ncycles = 100; /* no. of learning cycles */
    protected int intbiasshift = 16;
    protected int intbias = (1 << intbiasshift);
    protected int gammashift = 10;
    protected int betashift = 10;
    /**
     * With intbias 65536 this is 64, added to the plain winner's freq each sample; betagamma works
     * out to 65536.
     */
    protected int beta = (intbias >> betashift); /* beta = 1/1024 */
    protected int betagamma = (intbias << (gammashift - betashift));
    /**
     * 256 >> 3 = 32 neurons, held as 32 * 64 = 2048 in the fixed-point radius.
     */
    protected int initrad = (netsize >> 3);
    protected int radiusbiasshift = 6;
    protected int radiusbias = (1 << radiusbiasshift);
    protected int initradius = (initrad * radiusbias);
    protected int radiusdec = 30; /* factor of 1/30 each cycle */
    protected int alphabiasshift = 10; /* alpha starts at 1.0 */
    protected int initalpha = (1 << alphabiasshift);
    protected int alphadec;
    protected int radbiasshift = 8;
    protected int radbias = (1 << radbiasshift);
    protected int alpharadbshift = (alphabiasshift + radbiasshift);
    /**
     * 1 << 18 = 262144, the divisor in updateNeighbors, which equals radpower[0] at the starting
     * alpha of 1024.
     */
    protected int alpharadbias = (1 << alpharadbshift);
    /**
     * Each row holds three channel values, plus the neuron's pre-sort number in slot 3 once
     * normalizeNetwork has run.
     */
    protected int[][] network; /* the network itself - [netsize][4] */
    /**
     * Maps a slot-1 value 0..255 to a start position in the sorted network.
     */
    protected int[] netindex = new int[256]; /* for network lookup - really 256 */
    protected int[] bias = new int[netsize]; /*
     * bias and freq arrays for learning
     */
    protected int[] freq = new int[netsize];
    /**
     * Sized to initrad because the neighbourhood radius starts at 32 and only shrinks.
     */
    protected int[] radpower = new int[initrad]; /*
     * radpower for precomputation
     */
    protected byte[] pixels;
    protected int pixelLength;
    protected int sampleFactor;

    public PaletteQuantizer(byte[] pixels, int pixelLength, int sampleFactor) {
        this.pixels = pixels;
        this.pixelLength = pixelLength;
        this.sampleFactor = sampleFactor;
        network = new int[netsize][];

        for (int i = 0; i < netsize; i++) {
            network[i] = new int[4];
            int[] p = network[i];
            // Starts as an even grey ramp: neuron i gets (i << 12) / 256 = 16 * i in every
            // channel.
            p[0] = p[1] = p[2] = (i << (netbiasshift + 8)) / netsize;
            freq[i] = 256;
            bias[i] = 0;
        }


    }

    /**
     * Distance is the sum of absolute differences, with r against slot 0, g against slot 1 and b
     * against slot 2. The search starts at netindex[g] and walks up and down together. Because
     * slot 1 is sorted, a direction stops once the slot-1 difference alone reaches the best
     * distance, since entries farther on can only differ more.
     */
    public int findClosest(int r, int g, int b) {
        int bestd;
        // A start above 765, the largest sum of three byte differences, lets the first candidate
        // win.
        bestd = 1000; // biggest possible dist is 256*3

        int best = -1;
        int i1 = netindex[g]; // index on g
        int j = i1 - 1; // start at netindex[g] and work outwards

        while ((i1 < netsize) || (j >= 0)) {
            int dist, a, b2;
            int[] p;
            if (i1 < netsize) {
                p = network[i1];
                dist = p[1] - g; // inx key
                if (dist >= bestd)
                    i1 = netsize; // stop iter
                else {
                    i1++;
                    if (dist < 0)
                        dist = -dist;
                    a = p[0] - r;
                    if (a < 0)
                        a = -a;
                    dist += a;
                    if (dist < bestd) {
                        b2 = p[2] - b;
                        if (b2 < 0)
                            b2 = -b2;
                        dist += b2;
                        if (dist < bestd) {
                            bestd = dist;
                            // Slot 3 is the neuron's pre-sort number, which is its position in
                            // getColormap's output.
                            best = p[3];
                        }
                    }
                }
            }
            if (j >= 0) {
                p = network[j];
                dist = g - p[1]; // inx key - reverse dif
                if (dist >= bestd)
                    j = -1; // stop iter
                else {
                    j--;
                    if (dist < 0)
                        dist = -dist;
                    a = p[0] - r;
                    if (a < 0)
                        a = -a;
                    dist += a;
                    if (dist < bestd) {
                        b2 = p[2] - b;
                        if (b2 < 0)
                            b2 = -b2;
                        dist += b2;
                        if (dist < bestd) {
                            bestd = dist;
                            best = p[3];
                        }
                    }
                }
            }
        }

        return (best);
    }

    /**
     * Pulls neurons within radius on both sides of i toward the colour, weighted by radpower[k]
     * where k is the distance, so nearer neurons move more. lo and hi are exclusive bounds clamped
     * to the array, and each side visits at most radius - 1 neurons, which keeps k inside
     * radpower. At rad 32 and alpha 1024, a neighbour 16 away gets 196608, moving it 0.75 of the
     * way. The product stays below about 1.07e9, within int range.
     */
    protected void updateNeighbors(int radius, int i, int r, int g, int b) {
        int i1, j, k;
        int a;

        int lo = i - radius;
        if (lo < -1)
            lo = -1;
        int hi = i + radius;
        if (hi > netsize)
            hi = netsize;

        k = 1;
        j = i - 1;
        i1 = i + 1;
        while ((i1 < hi) || (j > lo)) {
            a = radpower[k++];
            if (i1 < hi) {
                int[] p = network[i1++];
                try {
                    p[0] -= a * (p[0] - r) / alpharadbias;
                    p[1] -= a * (p[1] - g) / alpharadbias;
                    p[2] -= a * (p[2] - b) / alpharadbias;
                } catch (Exception e) {
                }
            }
            if (j > lo) {
                int[] p = network[j--];
                try {
                    p[0] -= a * (p[0] - r) / alpharadbias;
                    p[1] -= a * (p[1] - g) / alpharadbias;
                    p[2] -= a * (p[2] - b) / alpharadbias;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Inverts slot 3 so that output entry k is the neuron numbered k before sorting, which makes
     * findClosest's result a direct palette index. The result is 768 bytes, three per entry in
     * slot order.
     */
    public byte[] getColormap() {
        byte[] map = new byte[3 * netsize];
        int[] index = new int[netsize];
        for (int i = 0; i < netsize; i++)
            index[network[i][3]] = i;
        int k = 0;
        for (int i = 0; i < netsize; i++) {
            int j = index[i];
            map[k++] = (byte) (network[j][0]);
            map[k++] = (byte) (network[j][1]);
            map[k++] = (byte) (network[j][2]);
        }
        return map;
    }

    /*
     * Search for neuron j for minimum distance
     */
    protected int getWinner(int r, int g, int b) {
        // Tracks the plain nearest neuron and the nearest after subtracting its bias, scaled down
        // 12 bits to the colour scale. The biased one is returned, and the plain winner's growing
        // penalty steers later samples toward neurons that win less often.
        int bestd = Integer.MAX_VALUE;
        int bestbiasd = bestd;
        int bestpos = -1;
        int bestbiaspos = bestpos;
        int i, dist;

        for (i = 0; i < netsize; i++) {
            int[] n = network[i];
            dist = n[0] - r;
            if (dist < 0)
                dist = -dist;
            int a = n[1] - g;
            if (a < 0)
                a = -a;
            dist += a;
            a = n[2] - b;
            if (a < 0)
                a = -a;
            dist += a;
            if (dist < bestd) {
                bestd = dist;
                bestpos = i;
            }
            int biasdist = dist - ((bias[i]) >> (intbiasshift - netbiasshift));
            if (biasdist < bestbiasd) {
                bestbiasd = biasdist;
                bestbiaspos = i;
            }
            // Every neuron's freq decays by 1/1024 and its bias grows by that amount times 1024;
            // then the plain winner gains 64 freq and loses 65536 bias.
            int betafreq = (freq[i] >> betashift);
            freq[i] -= betafreq;
            bias[i] += (betafreq << gammashift);
        }
        freq[bestpos] += beta;
        bias[bestpos] -= betagamma;
        return (bestbiaspos);
    }

    /**
     * Selection sort on slot 1 that swaps whole row contents, so slot 3 moves with its colour. It
     * needs slot-1 values 0..255, as after normalizeNetwork, because they index netindex.
     */
    public void sortNetwork() {
        int i, j, smallpos, smallval;
        int[] p, q;
        int previouscol, startpos;

        previouscol = 0;
        startpos = 0;
        for (i = 0; i < netsize; i++) {
            p = network[i];
            smallpos = i;
            smallval = p[1]; // index on g
            // find smallest in i..netsize-1
            for (j = i + 1; j < netsize; j++) {
                q = network[j];
                if (q[1] < smallval) {
                    smallpos = j;
                    smallval = q[1]; // index on g
                }
            }
            q = network[smallpos];
            // swap p (i) and q (smallpos) entries
            if (i != smallpos) {
                j = q[0];
                q[0] = p[0];
                p[0] = j;
                j = q[1];
                q[1] = p[1];
                p[1] = j;
                j = q[2];
                q[2] = p[2];
                p[2] = j;
                j = q[3];
                q[3] = p[3];
                p[3] = j;
            }
            // smallval entry is now in position i
            if (smallval != previouscol) {
                netindex[previouscol] = (startpos + i) >> 1;
                for (j = previouscol + 1; j < smallval; j++)
                    netindex[j] = i;
                previouscol = smallval;
                startpos = i;
            }
        }
        // The last run is closed against position 255, and all higher values map there too.
        netindex[previouscol] = (startpos + maxnetpos) >> 1;
        for (j = previouscol + 1; j < 256; j++)
            netindex[j] = maxnetpos;
    }

    /*
     * Move neuron i towards biased (b,g,r) by factor alpha
     */
    protected void alterSingle(int alpha, int i, int b, int g, int r) {
        // At the starting alpha of 1024 the neuron jumps all the way to the sample, and the step
        // shrinks in proportion as alpha decays.
        int[] n = network[i]; // alter hit neuron
        n[0] -= (alpha * (n[0] - b)) / initalpha;
        n[1] -= (alpha * (n[1] - g)) / initalpha;
        n[2] -= (alpha * (n[2] - r)) / initalpha;
    }


    public void learn() {
        int i;

        int lengthcount = pixelLength;
        // Inputs under 1509 bytes are sampled at every pixel.
        if (pixelLength < minpicturebytes)
            sampleFactor = 1;
        // Sparser sampling slows the alpha decay a little, e.g. sampleFactor 10 gives alphadec 33.
        alphadec = 30 + ((sampleFactor - 1) / 3);
        byte[] p = pixels;
        // One pixel in sampleFactor is used, split evenly over 100 cycles; e.g. 30000 bytes at
        // factor 10 give 1000 samples, with a decay every 10.
        int samplepixels = pixelLength / (3 * sampleFactor);
        int delta = samplepixels / ncycles;
        int alpha = initalpha;
        int radius = initradius;

        int rad = radius >> radiusbiasshift;
        if (rad <= 1)
            rad = 0;
        // Weights fall off quadratically from alpha * 256 at distance 0 toward zero at the edge of
        // the radius.
        for (i = 0; i < rad; i++)
            radpower[i] = alpha * (((rad * rad - i * i) * radbias) / (rad * rad));

        int step;
        // The stride is 3 times a prime that does not divide the length, so stepping and wrapping
        // scatters samples across the buffer instead of reading neighbouring pixels. E.g. 30000 %
        // 499 is 60, so the step is 1497.
        if (pixelLength < minpicturebytes) {
            step = 3;
        } else if ((pixelLength % prime1) != 0) {
            step = 3 * prime1;
        } else {
            if ((pixelLength % prime2) != 0) {
                step = 3 * prime2;
            } else {
                if ((pixelLength % prime3) != 0)
                    step = 3 * prime3;
                else
                    step = 3 * prime4;
            }
        }

        int pix = 0;
        i = 0;
        while (i < samplepixels) {
            // These go to getWinner as its r, g and b in buffer order, so slot 0 tracks the first
            // byte of each triple whatever the local names say.
            int b = (p[pix + 0] & 0xff) << netbiasshift;
            int g = (p[pix + 1] & 0xff) << netbiasshift;
            int r = (p[pix + 2] & 0xff) << netbiasshift;
            int j = getWinner(b, g, r);

            alterSingle(alpha, j, b, g, r);
            if (rad != 0)
                updateNeighbors(rad, j, b, g, r); // alter neighbours

            pix += step;
            // The step never exceeds the length, so one subtraction brings pix back into range.
            if (pix >= lengthcount)
                pix -= pixelLength;

            i++;
            // Fewer than 100 samples make delta 0; forcing it to 1 decays after every sample and
            // keeps the modulo from dividing by zero.
            if (delta == 0)
                delta = 1;
            if (i % delta == 0) {
                // Each cycle alpha loses 1/alphadec and the radius loses 1/30. Once the radius is
                // 1 neuron or less, neighbour updates stop.
                alpha -= alpha / alphadec;
                radius -= radius / radiusdec;
                rad = radius >> radiusbiasshift;
                if (rad <= 1)
                    rad = 0;
                for (j = 0; j < rad; j++)
                    radpower[j] = alpha * (((rad * rad - j * j) * radbias) / (rad * rad));
            }
        }
    }


    public byte[] quantize() {
        learn();
        // unbias network to give byte values 0..255 and record position
        // i to prepare for sort
        normalizeNetwork();
        sortNetwork();

        // Return colour map
        return getColormap();
    }

    public void normalizeNetwork() {
        for (int i = 0; i < netsize; i++) {
            // Removes the scaling by 16 so channels are plain bytes again, and records each
            // neuron's position before sorting.
            network[i][0] >>= netbiasshift;
            network[i][1] >>= netbiasshift;
            network[i][2] >>= netbiasshift;
            network[i][3] = i; // record colour no
        }
    }

}
